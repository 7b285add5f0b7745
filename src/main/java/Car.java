import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

final class Car {
	public int[] offset;
	public int[] boundsA;
	public int[] boundsB;
	private boolean hasWheels;
	public byte flags;
	public String modelName;
	public String driverName;
	public Figure body = null;
	public Figure wheel = null;
	public int[] position;
	public int[] pivot;
	public static AffineTrans savedTrans;
	public static AffineTrans bodyTrans;
	public static AffineTrans tempTrans;
	public static AffineTrans rotTrans;
	public static AffineTrans tempRot;
	public static AffineTrans scaleTrans = new AffineTrans(GameScreen.initialScale * 4096 / 100, 0, 0, 0, 0, GameScreen.initialScale * 4096 / 100, 0, 0, 0, 0, GameScreen.initialScale * 4096 / 100, 0);
	public Texture[] textures;
	public static Texture defaultTexture;
	private static boolean initialized = false;

	public Car(String modelnum, String drivername, int[] params, boolean flag, int[] offsets) {
		this.offset = new int[4];

		try {
			offset[0] = offsets[0];
			offset[1] = offsets[1];
			offset[2] = offsets[2];
			offset[3] = offsets[3];

			modelName = modelnum;
			driverName = drivername;
			hasWheels = flag;
			flags = 0;
			position = new int[3];
			pivot = new int[3];
			boundsA = new int[6];
			boundsB = new int[6];

			for (int i = 0; i < 3; i++) {
				position[i] = params[i];
				pivot[i] = params[12 + i];

				boundsA[i] = params[3 + i];
				boundsA[i + 3] = params[3 + i];

				boundsB[i] = params[6 + i];
				boundsB[i + 3] = params[6 + i];
			}

			boundsA[3] = -boundsA[3];
			boundsB[3] = -boundsB[3];
			body = new Figure("/Cars/" + modelName + ".mbac");
			textures = new Texture[2];
			textures[0] = GameScreen.carsTexture;
			body.setTexture(textures[0]);

			if (hasWheels) {
				wheel = new Figure("/Cars/" + modelName + "_wheel.mbac");
				textures[1] = GameScreen.carsTexture;
				wheel.setTexture(textures[1]);
			}

			// the shared transforms are created once for all cars
			if (!Car.initialized) {
				savedTrans = new AffineTrans();
				bodyTrans = new AffineTrans();
				tempTrans = new AffineTrans();
				rotTrans = new AffineTrans();
				tempRot = new AffineTrans();
				defaultTexture = GameScreen.carsTexture;
				Car.initialized = true;
			}
		} catch (Exception ex) {
		}
	}

	public final void render(PrimitiveBuffer primitivebuffer, AffineTrans affinetrans, int i, int j) {
		savedTrans = primitivebuffer.layout.getAffineTrans();
		bodyTrans.setIdentity();
		bodyTrans.set(savedTrans);
		bodyTrans.mul(affinetrans);

		if (hasWheels) {
			rotTrans.setIdentity();
			rotTrans.rotationY(i);
			rotTrans.m03 = -position[0];
			rotTrans.m13 = position[1];
			rotTrans.m23 = position[2];
			tempTrans.set(bodyTrans);
			tempTrans.mul(rotTrans);
			tempRot.setIdentity();
			tempRot.rotationZ(1980);
			tempTrans.mul(tempRot);
			tempRot.setIdentity();
			tempRot.rotationX(j);
			tempTrans.mul(tempRot);
			tempTrans.mul(scaleTrans);
			primitivebuffer.layout.setAffineTrans(tempTrans);
			primitivebuffer.renderer.renderFigure(wheel, 0, 0, primitivebuffer.layout, primitivebuffer.effect);
			rotTrans.setIdentity();
			rotTrans.rotationY(i);
			rotTrans.m03 = position[0];
			rotTrans.m13 = position[1];
			rotTrans.m23 = position[2];
			tempTrans.set(bodyTrans);
			tempTrans.mul(rotTrans);
			tempRot.setIdentity();
			tempRot.rotationX(4096 - j);
			tempTrans.mul(tempRot);
			tempTrans.mul(scaleTrans);
			primitivebuffer.layout.setAffineTrans(tempTrans);
			primitivebuffer.renderer.renderFigure(wheel, 0, 0, primitivebuffer.layout, primitivebuffer.effect);
			GameScreen.frameTicks += offset[2] << 1;
			GameScreen.unusedCounter += offset[3] << 1;
			
		}

		tempTrans.set(bodyTrans);
		bodyTrans.mul(scaleTrans);
		primitivebuffer.layout.setAffineTrans(bodyTrans);
		primitivebuffer.renderer.renderFigure(body, 0, 0, primitivebuffer.layout, primitivebuffer.effect);
		primitivebuffer.layout.setAffineTrans(tempTrans);
		GameScreen.frameTicks += offset[0];
		GameScreen.unusedCounter += offset[1];
		
		if (flags != 0) {
			primitivebuffer.effect.setTransparency(true);
			primitivebuffer.setTexture(defaultTexture);
			primitivebuffer.begin(83886080, 12368);
			if ((flags & 1) != 0) {
				primitivebuffer.addVertex(boundsA[0], boundsA[1], boundsA[2]);
				primitivebuffer.addUvs(64, 64, 0, 223, 224, 255, 255, 0);
				primitivebuffer.addVertex(boundsA[3], boundsA[4], boundsA[5]);
				primitivebuffer.addUvs(64, 64, 0, 223, 224, 255, 255, 0);
			}
			if ((flags & 2) != 0) {
				primitivebuffer.addVertex(boundsB[0], boundsB[1], boundsB[2]);
				primitivebuffer.addUvs(32, 32, 0, 192, 224, 223, 255, 0);
				primitivebuffer.addVertex(boundsB[3], boundsB[4], boundsB[5]);
				primitivebuffer.addUvs(32, 32, 0, 192, 224, 223, 255, 0);
			}
			primitivebuffer.render();
			primitivebuffer.effect.setTransparency(false);
		}
		primitivebuffer.layout.setAffineTrans(savedTrans);
	}
}
