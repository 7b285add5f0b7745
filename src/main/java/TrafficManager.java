import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.util.Random;

final class TrafficManager {
	private Random random;
	private CarPhysics game;
	private int trackLength;
	private short lastSegment;
	private AffineTrans tempTrans;
	private AffineTrans turnTrans;
	public int modelCount;
	public boolean enabled;
	public Car[] models;
	public Kart[] pool;
	public Kart[] parkedCars;
	public boolean hasParked;
	public int parkedCount;
	private short[][] spawnSlots; //[trackLength][2]
	private short[][] segments; //[checkPointCount][5]

	public TrafficManager(Course course, CarPhysics game, TrackData tdata, Car playerCar, boolean doTraffic, int trafficCount, int cpu, boolean flag) {
		this.models = null;
		this.game = game;
		this.random = new Random();
		this.tempTrans = new AffineTrans();
		this.turnTrans = new AffineTrans();
		this.turnTrans.setIdentity();
		this.turnTrans.rotationY(1980);
		this.trackLength = course.segmentCount;
		this.enabled = doTraffic;
		this.parkedCount = trafficCount;
		if (this.parkedCount > 0)
			this.hasParked = true;
		else
			this.hasParked = false;
		Kart.setup(course, game, cpu, flag);
		if (this.hasParked) {
			this.parkedCars = new Kart[parkedCount];
			for (int i = 0; i < this.parkedCount; i++) {
				this.parkedCars[(this.parkedCount - 1) - i] = new Kart();
				this.parkedCars[(this.parkedCount - 1) - i].stuck = true;
				this.parkedCars[(this.parkedCount - 1) - i].setParams(playerCar);
				this.parkedCars[(this.parkedCount - 1) - i].spawn((this.parkedCount - 1) - i + 1, (i + 1) * 6, 0, Kart.threshold, Kart.maxSpeedValue + i * Kart.spacing, 22);
			}
		}
		if (this.enabled) {
			this.pool = new Kart[60];
			for (int i = 0; i < 60; i++) {
				this.pool[i] = new Kart();
				this.pool[i].stuck = false;
			}
			this.lastSegment = (short)-1;
			this.spawnSlots = new short[this.trackLength][2];
			this.segments = new short[tdata.checkpointCount][5];
			int cur = 0;
			for (int i = 0; i < tdata.checkpointCount; i++) {
				System.arraycopy(tdata.checkpoints[i], 0, this.segments[i], 0, 5);
				short start;
				if ((start = this.segments[i][0]) > ++cur) {
					for (int j = cur; j < start; j++) {
						this.spawnSlots[j][0] = (short)-1;
						this.spawnSlots[j][1] = (short)0;
					}
				}
				if ((cur = this.segments[i][1]) > this.trackLength - 1) {
					cur = this.trackLength - 1;
					this.segments[i][1] = (short)cur;
				}
				for (int j = start; j <= cur; j++) {
					this.spawnSlots[j][0] = (short)i;
					this.spawnSlots[j][1] = (short)0;
				}
			}
			this.modelCount = 4;
			this.models = new Car[modelCount];
			for (int i = 0; i < this.modelCount; i++)
				this.models[i] = new Car(CarShowcase.carNames[5 + i], "sunday driver", CarShowcase.carParams[5 + i], false, CarShowcase.carBounds[5 + i]);
		}
	}

	public final void update() {
		if (!this.enabled) 
			return;
		this.spawnTraffic();
		for (int i = 0; i < 60; i++) {
			Kart kart;
			if ((kart = this.pool[i]).stuck) {
				if (kart.segment < this.game.segmentIndex - 6 && this.lastSegment > 0) {
					kart.stuck = false;
					kart.colliding = false;
				}
				else {
					kart.computeVelocity();
					kart.update();
				}
			}
		}
	}

	private void spawnTraffic() {
		try {
			if (this.game.isReversed)
				return;
			int index = (this.game.segmentIndex + 10 + this.trackLength) % this.trackLength;
			if (this.spawnSlots[index][0] != this.lastSegment) {
				this.lastSegment = this.spawnSlots[index][0];
				if (this.lastSegment >= 0) {
					int segStart = (int)this.segments[(int)this.lastSegment][0];
					int segEnd = (int)this.segments[(int)this.lastSegment][1];
					int slot = 0;
					int remaining = segEnd - segStart;
					int budget = 60;
					int lastModel = -1;

					if (segStart < index)
						segStart = index;
					if (remaining <= 0)
						remaining = 1;

					for (int seg = segStart; seg <= segEnd; seg++) {
						if ((this.random.nextInt() % remaining) <= 60 && 
								this.spawnSlots[seg][1] <= 0 && seg % 6 == 0) {
							if (--budget < 0)
								return;
							int vehicleType;
							// avoid the same model twice in a row
							if ((vehicleType = Math.abs(this.random.nextInt()) % this.modelCount) == lastModel) {
								vehicleType = (vehicleType + 1) % this.modelCount;
							}
							lastModel = vehicleType;
							if (!spawnCar(seg, vehicleType, slot++ % 4))
								return;
							seg += (remaining / 60
									+ 6);
						}
					}
				}
			}
		} catch (Exception ex) {
			RaceScreen.statusText = "trflist:" + ex.toString();
		}
	}

	private boolean spawnCar(int segment, int modelIndex, int lane) {
		for (int i = 0; i < 60; i++) {
			Kart kart;
			if (!(kart = this.pool[i]).stuck) {
				kart.stuck = true;
				kart.setParams(this.models[modelIndex]);
				kart.spawn(-1, segment, lane, 40, 0, 1);
				return true;
			}
		}
		return false;
	}

	public final void render(PrimitiveBuffer primitiveBuffer) {
		if (this.enabled) {
			for (int i = 0; i < 60; i++) {
				Kart kart;
				if ((kart = this.pool[i]).stuck && kart.colliding) {
					this.tempTrans.set(kart.buildTransform());
					this.tempTrans.mul(this.turnTrans);
					kart.params.render(primitiveBuffer, this.tempTrans, 0, 0);
				}
			}
		}
		if (this.hasParked) {
			for (int i = 0; i < this.parkedCount; i++) {
				Kart kart;
				if ((kart = this.parkedCars[i]).stuck && kart.colliding)
					kart.params.render(primitiveBuffer, kart.buildTransform(), 0, 0);
			}
		}
	}

	public final void clearModels() {
		this.models = new Car[this.modelCount];
		if (this.models != null) {
			for (int i = 0; i < this.modelCount; i++)
				this.models[i] = null;
		}
	}

}
