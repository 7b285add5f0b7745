/*
 * Runs the race's opponent karts and a pool of 60 traffic karts. The constructor sets up Kart's
 * shared state and spawns the opponents. It also builds spawnSlots, mapping each segment to a zone
 * index or -1, and loads four traffic Car models. update spawns traffic when the zone ten segments
 * ahead of the player changes, and it retires traffic left more than six segments behind. render
 * draws the active, nearby karts; only traffic gets the extra turnTrans rotation.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.util.Random;

final class TrafficManager {
	private Random random;
	private CarPhysics player;
	private int trackLength;
	private short lastZone;
	private AffineTrans tempTrans;
	private AffineTrans turnTrans;
	public int modelCount;
	public boolean enabled;
	public Car[] models;
	public Kart[] pool;
	public Kart[] opponents;
	public boolean hasOpponents;
	public int opponentCount;
	/**
	 * Column 0 holds the zone index or -1 for gap segments; column 1 is set to 0 here and must be
	 * at most 0 for spawnTraffic to use the segment.
	 */
	private short[][] spawnSlots; //[trackLength][2]
	private short[][] zones; //[zoneCount][5]

	public TrafficManager(Course course, CarPhysics player, TrackData trackData, Car playerCar, boolean doTraffic, int opponentCount, int laps, boolean reverse) {
		this.models = null;
		this.player = player;
		this.random = new Random();
		this.tempTrans = new AffineTrans();
		this.turnTrans = new AffineTrans();
		this.turnTrans.setIdentity();
		this.turnTrans.rotationY(1980);
		this.trackLength = course.segmentCount;
		this.enabled = doTraffic;
		this.opponentCount = opponentCount;
		if (this.opponentCount > 0)
			this.hasOpponents = true;
		else
			this.hasOpponents = false;
		Kart.setup(course, player, laps, reverse);
		if (this.hasOpponents) {
			this.opponents = new Kart[opponentCount];
			for (int i = 0; i < this.opponentCount; i++) {
				// Opponents are filled from the last index down. With three opponents, i=0 fills
				// index 2 with arguments 3 and 6, and i=2 fills index 0 with arguments 1 and 18;
				// the cruise value grows by opponentCruiseStep per i.
				this.opponents[(this.opponentCount - 1) - i] = new Kart();
				this.opponents[(this.opponentCount - 1) - i].active = true;
				this.opponents[(this.opponentCount - 1) - i].setModel(playerCar);
				this.opponents[(this.opponentCount - 1) - i].spawn((this.opponentCount - 1) - i + 1, (i + 1) * 6, 0, Kart.opponentStartSpeed, Kart.opponentCruise + i * Kart.opponentCruiseStep, 22);
			}
		}
		if (this.enabled) {
			this.pool = new Kart[60];
			for (int i = 0; i < 60; i++) {
				this.pool[i] = new Kart();
				this.pool[i].active = false;
			}
			this.lastZone = -1;
			this.spawnSlots = new short[this.trackLength][2];
			this.zones = new short[trackData.zoneCount][5];
			int cur = 0;
			for (int i = 0; i < trackData.zoneCount; i++) {
				System.arraycopy(trackData.zones[i], 0, this.zones[i], 0, 5);
				short start;
				// cur is incremented before the comparison, so only segments strictly between
				// zones become -1. If the previous zone ends at 20 and the next starts at 25,
				// segments 21–24 are marked.
				if ((start = this.zones[i][0]) > ++cur) {
					for (int j = cur; j < start; j++) {
						this.spawnSlots[j][0] = -1;
						this.spawnSlots[j][1] = 0;
					}
				}
				// A zone ending past the track is clamped to the last segment, and the clamped end
				// is written back to zones.
				if ((cur = this.zones[i][1]) > this.trackLength - 1) {
					cur = this.trackLength - 1;
					this.zones[i][1] = (short)cur;
				}
				for (int j = start; j <= cur; j++) {
					this.spawnSlots[j][0] = (short)i;
					this.spawnSlots[j][1] = 0;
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
			if ((kart = this.pool[i]).active) {
				// Retiring happens only while lastZone is above 0; otherwise the kart keeps
				// updating.
				if (kart.segment < this.player.segmentIndex - 6 && this.lastZone > 0) {
					kart.active = false;
					kart.nearby = false;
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
			if (this.player.isReversed)
				return;
			// Looks ten segments ahead with wraparound: with trackLength 200 and segment 195,
			// (195+10+200)%200 gives 5.
			int index = (this.player.segmentIndex + 10 + this.trackLength) % this.trackLength;
			// Spawning runs once each time the look-ahead segment enters a different zone.
			if (this.spawnSlots[index][0] != this.lastZone) {
				this.lastZone = this.spawnSlots[index][0];
				if (this.lastZone >= 0) {
					int segStart = this.zones[this.lastZone][0];
					int segEnd = this.zones[this.lastZone][1];
					int slot = 0;
					int remaining = segEnd - segStart;
					int budget = 60;
					int lastModel = -1;

					// Spawns never start behind the look-ahead segment.
					if (segStart < index)
						segStart = index;
					if (remaining <= 0)
						remaining = 1;

					for (int seg = segStart; seg <= segEnd; seg++) {
						// A remainder of 60 or less passes, including every negative remainder
						// from nextInt. The segment must also be a multiple of 6.
						if ((this.random.nextInt() % remaining) <= 60 && 
								this.spawnSlots[seg][1] <= 0 && seg % 6 == 0) {
							// At most 60 spawns per zone entry.
							if (--budget < 0)
								return;
							int vehicleType;
							// avoid the same model twice in a row
							if ((vehicleType = Math.abs(this.random.nextInt()) % this.modelCount) == lastModel) {
								// If the model repeats, the next one is taken instead, so two
								// consecutive spawns never share a model.
								vehicleType = (vehicleType + 1) % this.modelCount;
							}
							lastModel = vehicleType;
							// Lanes cycle 0 to 3; a full pool ends spawning for this zone.
							if (!spawnCar(seg, vehicleType, slot++ % 4))
								return;
							// Skips ahead after each spawn. With remaining 120 the skip is 8, plus
							// the loop step, so from segment 12 the next multiple of 6 tried is
							// 24.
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

	/**
	 * Takes the first inactive kart in the pool; it returns false when all 60 are active.
	 */
	private boolean spawnCar(int segment, int modelIndex, int lane) {
		for (int i = 0; i < 60; i++) {
			Kart kart;
			if (!(kart = this.pool[i]).active) {
				kart.active = true;
				kart.setModel(this.models[modelIndex]);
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
				if ((kart = this.pool[i]).active && kart.nearby) {
					// Only traffic gets the fixed Y rotation of 1980 from turnTrans; opponents use
					// their transform as built.
					this.tempTrans.set(kart.buildTransform());
					this.tempTrans.mul(this.turnTrans);
					kart.model.render(primitiveBuffer, this.tempTrans, 0, 0);
				}
			}
		}
		if (this.hasOpponents) {
			for (int i = 0; i < this.opponentCount; i++) {
				Kart kart;
				if ((kart = this.opponents[i]).active && kart.nearby)
					kart.model.render(primitiveBuffer, kart.buildTransform(), 0, 0);
			}
		}
	}

	/**
	 * Replaces the model array with one of the same length holding only nulls; a later spawnCar
	 * would pass null to setModel.
	 */
	public final void clearModels() {
		this.models = new Car[this.modelCount];
		if (this.models != null) {
			for (int i = 0; i < this.modelCount; i++)
				this.models[i] = null;
		}
	}

}
