/*
 * Loads a car's body figure, and optionally a wheel figure, from "/Cars/" resources, keeps its
 * geometry, and draws it through a PrimitiveBuffer. The constructor reads fixed index ranges of a
 * params array. render joins the buffer's current transform with the caller's transform, then
 * draws two wheels on opposite sides, the scaled body, and any light points selected by flags. It
 * ends by restoring the transform it found. The static transforms are shared by every Car and
 * overwritten on each call, so two render calls must not interleave.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

final class Car {
	public int[] offset;
	public int[] frontLights;
	public int[] brakeLights;
	private boolean hasWheels;
	/**
	 * Value 1 draws the front light pair and value 2 the brake light pair; zero skips the light
	 * pass entirely.
	 */
	public byte flags;
	public String modelName;
	public String driverName;
	public Figure body = null;
	public Figure wheel = null;
	public int[] wheelPosition;
	public int[] collisionSize;
	public static AffineTrans savedTrans;
	public static AffineTrans bodyTrans;
	public static AffineTrans tempTrans;
	public static AffineTrans rotTrans;
	public static AffineTrans tempRot;
	/**
	 * Uniform scale in 4096-based fixed point, taken as a percentage: initialScale 100 gives 4096
	 * (1.0), and 50 gives 2048 (0.5).
	 */
	public static AffineTrans scaleTrans = new AffineTrans(GameScreen.initialScale * 4096 / 100, 0, 0, 0, 0, GameScreen.initialScale * 4096 / 100, 0, 0, 0, 0, GameScreen.initialScale * 4096 / 100, 0);
	public Texture[] textures;
	public static Texture defaultTexture;
	private static boolean initialized = false;

	/**
	 * params layout is 0–2 wheel position, 3–5 front light, 6–8 brake light and 12–14 collision
	 * size; offsets needs four entries. Any failure, such as a missing model resource or a short
	 * array, is rethrown as a RuntimeException prefixed with the car name.
	 */
	public Car(String name, String driver, int[] params, boolean wheels, int[] offsets) {
		this.offset = new int[4];

		try {
			offset[0] = offsets[0];
			offset[1] = offsets[1];
			offset[2] = offsets[2];
			offset[3] = offsets[3];

			modelName = name;
			driverName = driver;
			hasWheels = wheels;
			flags = 0;
			wheelPosition = new int[3];
			collisionSize = new int[3];
			frontLights = new int[6];
			brakeLights = new int[6];

			for (int i = 0; i < 3; i++) {
				wheelPosition[i] = params[i];
				collisionSize[i] = params[12 + i];

				frontLights[i] = params[3 + i];
				frontLights[i + 3] = params[3 + i];

				brakeLights[i] = params[6 + i];
				brakeLights[i + 3] = params[6 + i];
			}

			// The second copy of each light point has X negated, giving a mirrored pair: a front
			// light at (30, 5, 80) also yields (-30, 5, 80).
			frontLights[3] = -frontLights[3];
			brakeLights[3] = -brakeLights[3];
			body = new Figure("/Cars/" + modelName + ".mbac");
			textures = new Texture[2];
			// Both slots hold the same shared GameScreen.carsTexture.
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
			throw new RuntimeException(name + ": " + ex);
		}
	}

	public final void render(PrimitiveBuffer buffer, AffineTrans transform, int wheelTurn, int wheelRoll) {
		// Remembers the caller's layout transform so it can be put back at the end of render.
		savedTrans = buffer.layout.getAffineTrans();
		bodyTrans.setIdentity();
		bodyTrans.set(savedTrans);
		bodyTrans.mul(transform);

		if (hasWheels) {
			rotTrans.setIdentity();
			rotTrans.rotationY(wheelTurn);
			rotTrans.m03 = -wheelPosition[0];
			rotTrans.m13 = wheelPosition[1];
			rotTrans.m23 = wheelPosition[2];
			tempTrans.set(bodyTrans);
			tempTrans.mul(rotTrans);
			tempRot.setIdentity();
			tempRot.rotationZ(1980);
			tempTrans.mul(tempRot);
			tempRot.setIdentity();
			tempRot.rotationX(wheelRoll);
			tempTrans.mul(tempRot);
			tempTrans.mul(scaleTrans);
			buffer.layout.setAffineTrans(tempTrans);
			buffer.renderer.renderFigure(wheel, 0, 0, buffer.layout, buffer.effect);
			rotTrans.setIdentity();
			rotTrans.rotationY(wheelTurn);
			rotTrans.m03 = wheelPosition[0];
			rotTrans.m13 = wheelPosition[1];
			rotTrans.m23 = wheelPosition[2];
			tempTrans.set(bodyTrans);
			tempTrans.mul(rotTrans);
			tempRot.setIdentity();
			tempRot.rotationX(4096 - wheelRoll);
			tempTrans.mul(tempRot);
			tempTrans.mul(scaleTrans);
			buffer.layout.setAffineTrans(tempTrans);
			buffer.renderer.renderFigure(wheel, 0, 0, buffer.layout, buffer.effect);
			// Wheeled cars add offset[2] and offset[3] doubled to these counters, on top of
			// offset[0] and offset[1] added below for every car.
			GameScreen.frameTicks += offset[2] << 1;
			GameScreen.unusedCounter += offset[3] << 1;
			
		}

		// tempTrans keeps the unscaled body transform and is restored after the body draw, so the
		// light points are placed without scaleTrans.
		tempTrans.set(bodyTrans);
		bodyTrans.mul(scaleTrans);
		buffer.layout.setAffineTrans(bodyTrans);
		buffer.renderer.renderFigure(body, 0, 0, buffer.layout, buffer.effect);
		buffer.layout.setAffineTrans(tempTrans);
		GameScreen.frameTicks += offset[0];
		GameScreen.unusedCounter += offset[1];
		
		if (flags != 0) {
			buffer.effect.setTransparency(true);
			buffer.setTexture(defaultTexture);
			buffer.begin(83886080, 12368);
			if ((flags & 1) != 0) {
				buffer.addVertex(frontLights[0], frontLights[1], frontLights[2]);
				buffer.addUvs(64, 64, 0, 223, 224, 255, 255, 0);
				buffer.addVertex(frontLights[3], frontLights[4], frontLights[5]);
				buffer.addUvs(64, 64, 0, 223, 224, 255, 255, 0);
			}
			if ((flags & 2) != 0) {
				buffer.addVertex(brakeLights[0], brakeLights[1], brakeLights[2]);
				buffer.addUvs(32, 32, 0, 192, 224, 223, 255, 0);
				buffer.addVertex(brakeLights[3], brakeLights[4], brakeLights[5]);
				buffer.addUvs(32, 32, 0, 192, 224, 223, 255, 0);
			}
			buffer.render();
			buffer.effect.setTransparency(false);
		}
		// Restores the transform that was current on entry.
		buffer.layout.setAffineTrans(savedTrans);
	}
}
