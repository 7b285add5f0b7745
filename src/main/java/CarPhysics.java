import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Holds one car's driving state. Fields declared static (slideAngle, slideOffset, accelRate,
 * lateralSpeed, slideBuildup, steerAmount, rotation, brakeFrames, stunTimer, surfaceType,
 * groundHeight) are shared by every instance, and loadConfig resets several of them.
 */
final class CarPhysics
{
	/**
	 * Per-car camera base offsets, one row per index from CarShowcase.indexOfCar: columns 0 to 2
	 * are added to the scaled tuning values for chaseCamera and columns 3 to 5 for rearCamera.
	 * There are five rows, so the index must be 0 to 4.
	 */
	static int[][] carSpecs = {
		{ -4, -6, 0, -6, 5, 0 }, { 10, 13, 0, 4, 16, 0 },
		{ -5, -7, 0, -5, 5, 0 }, { 3, 2, 0, 5, 15, 0 },
		{ -1, 11, 0, -1, 15, 0 } };
	/**
	 * Meter kept in 0..2048 and changed solely through addDriveDelta: it drains by 24 every update
	 * and rises on edge contact, wall crashes and car crashes.
	 */
	public int boost = 0;
	public int place = 0;
	public int rollAngle = 0;
	/**
	 * Incremented on every frame a wall test fires and once more when a crash bounce finishes;
	 * neither placeCar nor loadConfig resets it.
	 */
	public int crashCount;
	/**
	 * Packed result of course.surfaceAt: the low byte is the surface kind (4 and 5 are treated as
	 * walls in update) and the bits above 8 are passed to groundHeightAt as its first argument.
	 */
	static int surfaceType = 0;
	/**
	 * Ground height under the car from groundHeightAt, refreshed in update after the wall pushes
	 * have settled the final position.
	 */
	static int groundHeight = 0;
	Random rng = new Random();
	// fixed-point unit: 4096 stands for 1.0
	public static int FIXED_ONE = 4096;
	/**
	 * Frames a hard car hit keeps the car in the crash bounce; each of those frames adds spinSpeed
	 * to bounceSpin, so a bounce turns the body by up to 13 × 128 = 1664 angle units.
	 */
	public static int bumpFrames = 13;
	public static int spinSpeed = 128;
	/**
	 * Static countdown set to 50 by a hard car hit and lowered by one per update.
	 */
	static int stunTimer = 0;
	Course course;
	/**
	 * Course track array with 72 ints per segment, read as six rows of 12; update reads two x,y,z
	 * points per row at offsets 3 and 6 within the row. Row 1 is the centre line, rows 0 and 3 are
	 * the soft edges that set STATE_BOOST, and rows 2 and 5 the hard edges that set STATE_CRASH.
	 */
	int[] trackData;
	/**
	 * Current segment; prevSegment and nextSegment are its wrapped neighbours, recomputed by
	 * updateSegmentNeighbors after every update.
	 */
	int segmentIndex;
	int prevSegment;
	int nextSegment;
	/**
	 * Signed speed in kmhToUnits units, rebuilt every update from gear and gearProgress; negative
	 * while FLAG_REVERSING is set.
	 */
	int speed;
	int topSpeed;
	/**
	 * Speed gates for drift, steering lock, spins and jumps: loadConfig sets minSpeed to
	 * kmhToUnits(40) = 55 and highSpeed to kmhToUnits(70) = 97.
	 */
	int minSpeed;
	int highSpeed;
	/**
	 * Static brake ramp, raised by 2 per braking frame up to 8 and cleared when the brake is
	 * released; reaching 8 with no slide starts a slide in update.
	 */
	static int brakeFrames;
	/**
	 * Position inside the current gear, from 0 up to gearTable[gear][1]; throttle adds to it,
	 * brakes, drag and collisions subtract from it, and speed is interpolated from it.
	 */
	int gearProgress;
	int brakePower;
	int slideDrag;
	boolean startPending;
	/**
	 * Visual steering wheel angle, moved by updateSteering and held within ±495.
	 */
	int wheelTurn = 0;
	/**
	 * Static slide angle within ±maxSlide; it is added to the body heading and squared into
	 * slideOffset.
	 */
	public static int slideAngle;
	public static int slideOffset;
	/**
	 * Static per-frame step for drift and slide growth, and the unit of the drift exit threshold
	 * (16 × accelRate) and the slideBuildup cap (10 × accelRate).
	 */
	public static int accelRate;
	int brakeRate;
	int maxSlide;
	/**
	 * Scale on how much lateralSpeed pushes velocity sideways; its product with lateralSpeed is
	 * divided by 131072.
	 */
	int downforce;
	/**
	 * Static sideways drift speed, clamped to ±2 × maxSlide while FLAG_DRIFT is set and returned
	 * toward zero by 2 × brakeRate outside a drift.
	 */
	public static int lateralSpeed;
	public static int slideBuildup;
	/**
	 * Static steering input in ±FIXED_ONE, raised by accelMax and decayed by decelMax;
	 * easeRotation turns it into the yaw turn amount.
	 */
	public static int steerAmount;
	int accelMax;
	int decelMax;
	/**
	 * 1 while throttle or nitro drives the car, -1 while braking or on the handbrake, 0 when
	 * coasting or right after an upshift; it decides FLAG_ACCEL and the wobble direction.
	 */
	int throttleState;
	/**
	 * Body rock value limited to ±slipLimit, a bound that depends on the gear.
	 */
	int wobble;
	/**
	 * Gear rows from the cfg file: [0] end speed in speed units, [1] the gearProgress length, [2]
	 * and [3] the start and end of targetSpeed, [4] the turning force as an angle. Row gear-1
	 * supplies the lower bound of each interpolation, so row 0 is a base row and never the current
	 * gear.
	 */
	int[][] gearTable = new int[8][5];
	/**
	 * Current gear, kept from 1 to topGear by the shift logic.
	 */
	int gear;
	int topGear;
	/**
	 * Counts down from shiftTime after an upshift; while it is nonzero throttle adds no progress,
	 * coasting loses none, and targetSpeed blends between the two gears.
	 */
	int shiftTimer;
	int shiftTime;
	/**
	 * Fraction 0..4095 of the way along the current segment; updateBodyTransform uses it to blend
	 * the road tilt.
	 */
	int trackLerp;
	/**
	 * Height difference along the centre row stored by update; on the next frame a negative value
	 * with throttle or reverse held adds scaleFixed(-curveAmount) / 64 to gearProgress.
	 */
	int curveAmount;
	/**
	 * Drag amounts before scaling: [0] = 12 is used in STATE_CRASH and [1] = 6 in STATE_BOOST,
	 * both only above minSpeed.
	 */
	short[] penaltyFrames = new short[2];
	/**
	 * Drag taken this frame because of the previous frame's edge state; a nonzero value together
	 * with STATE_BOOST shakes the body in updateBodyTransform.
	 */
	int bonusSpeed;
	public static int STATE_IDLE = 0;
	public static int STATE_BOOST = 1;
	public static int STATE_CRASH = 2;
	/**
	 * Edge state; update resets it to STATE_IDLE just before the edge tests, so the drag block
	 * early in the next update sees the previous frame's result.
	 */
	int stateMode;
	/**
	 * powerLevel counts nitro charges in whole steps of 256: DEFAULT_POWER 768 gives three
	 * charges, and each finished turbo spends one.
	 */
	public static int DEFAULT_POWER = 768;
	/**
	 * Length in frames of one turbo.
	 */
	public static int FLASH_TIME = 40;
	public static int MAX_POWER = 1280;
	/**
	 * Multiplier on the throttle's progress gain while FLAG_TURBO is set.
	 */
	public static int NITRO_MULT = 2;
	/**
	 * Display value that eases toward powerLevel by one eighth per update, after first jumping to
	 * the same 256 step.
	 */
	int targetPower;
	int powerLevel;
	/**
	 * Counts a turbo down from FLASH_TIME; braking or the handbrake zeroes it at once.
	 */
	int turboTimer;
	int powerMax;
	/**
	 * Bits of the flags field, set and cleared by update and the collision methods.
	 */
	public static int FLAG_BRAKING = 1;
	public static int FLAG_WOBBLE = 2;
	public static int FLAG_TURBO = 4;
	public static int FLAG_JUMPING = 8;
	public static int FLAG_REVERSING = 16;
	public static int FLAG_BACKWARDS = 32;
	public static int FLAG_CRASHED = 64;
	public static int FLAG_HIT = 128;
	public static int FLAG_HIGH_SLIP = 256;
	public static int FLAG_ACCEL = 512;
	public static int FLAG_DRIFT = 1024;
	public static int FLAG_HANDBRAKE = 4096;
	public static int FLAG_SCRAPE_LEFT = 16777216;
	public static int FLAG_SCRAPE_RIGHT = 33554432;
	/**
	 * Indices into the three-element extents arrays: front half length, rear half length, half
	 * width.
	 */
	public static int AXIS_FRONT = 0;
	public static int AXIS_REAR = 1;
	public static int AXIS_SIDE = 2;
	/**
	 * Face bits returned by testCorner and used in collision results; the CONTACT_ values shift
	 * them left by 4 so an own-face bit and a rival-face bit fit in one int.
	 */
	public static int HIT_FRONT = 1;
	public static int HIT_REAR = 2;
	public static int HIT_LEFT = 4;
	public static int HIT_RIGHT = 8;
	public static int CONTACT_FRONT = HIT_FRONT << 4;
	public static int CONTACT_REAR = HIT_REAR << 4;
	public static int CONTACT_LEFT = HIT_LEFT << 4;
	public static int CONTACT_RIGHT = HIT_RIGHT << 4;
	public static int CONTACT_SIDE = 256;
	/**
	 * Bits of the collision result word, not of flags, so sharing values with FLAG_ACCEL and
	 * FLAG_DRIFT causes no clash.
	 */
	public static int FLAG_FORCED_CRASH = 512;
	public static int FLAG_BUMPER = 1024;
	int flags;
	int targetSpeed;
	int engineForce;
	/**
	 * Static Euler angles of the car on a 2048-per-turn scale; update wraps the yaw into 0..2047.
	 */
	public static Vector3D rotation = new Vector3D();
	/**
	 * Unwrapped yaw total: update adds each frame's change before the wrap, so it keeps counting
	 * past full turns.
	 */
	int yawAccum;
	int prevYaw;
	Vector3D position = new Vector3D();
	Matrix3D carMatrix = new Matrix3D();
	/**
	 * Unit heading of length FIXED_ONE, obtained by rotating (-FIXED_ONE, 0, 0) through carMatrix;
	 * velocity is forward × speed / FIXED_ONE.
	 */
	Vector3D forward = new Vector3D();
	/**
	 * Where the car last stood on the ground; during a jump its y stays at the take-off ground
	 * height. It anchors the shadow and the airborne test position.y - respawnPoint.y < 100 in the
	 * collision methods.
	 */
	Vector3D respawnPoint = new Vector3D();
	/**
	 * World-space shadow quad, rebuilt from local box corners on every updateBodyTransform call.
	 */
	Vector3D[] corners;
	Vector3D previousPosition = new Vector3D();
	Vector3D velocity = new Vector3D();
	private static int SIDE_NEGATIVE = -1;
	private static int SIDE_NONE = 0;
	private static int SIDE_POSITIVE = 1;
	int sideState;
	int sideStrength;
	/**
	 * Box extents for collisions and the shadow; loadConfig reads them from the file and then
	 * replaces them with 84, 144 and 53, scaled by GameScreen.initialScale percent.
	 */
	int frontLength;
	int rearLength;
	int halfWidth;
	private static int SPIN_TIME = 8;
	/**
	 * Set to ±SPIN_TIME by hits above minSpeed and stepped toward zero each update; its sign picks
	 * the direction, and it adds 4 per unit to the body lift.
	 */
	int spinTimer;
	/**
	 * Vertical speed while airborne, added to y each frame and lowered by 5 per frame.
	 */
	int jumpVel;
	int airborneLimit;
	/**
	 * Segment whose stored matrix tilts the body while FLAG_JUMPING is set.
	 */
	int respawnSegment;
	Matrix3D bodyMatrix = new Matrix3D();
	AffineTrans bodyTransform = new AffineTrans();
	/**
	 * trackLerp values below this blend the previous and current segment angles; from here up to
	 * 4095 the segment's own matrix is used.
	 */
	private static int BLEND_RANGE = 2048;
	/**
	 * [0] scales wobble into the body's X rotation, [1] scales the clamped slide angle into its Z
	 * rotation.
	 */
	int[] wobbleScale = new int[2];
	int[] suspensionRate = new int[2];
	int frameCounter;
	int viewMode;
	Vector3D bounceVector = new Vector3D();
	/**
	 * Frames left in a crash bounce; while nonzero it blocks nitro and moves the body by
	 * bounceSpin.
	 */
	int bounceFrames;
	int bounceSpin;
	/**
	 * Mirror of FLAG_BACKWARDS.
	 */
	boolean isReversed = false;
	/**
	 * Camera offsets built in loadConfig from tuning, scaled by GameScreen.initialScale percent.
	 */
	int[] cockpitCamera = new int[3];
	int[] chaseCamera = new int[3];
	int[] rearCamera = new int[3];
	/**
	 * Net segments moved forward this lap: forward steps add one, backward steps remove one, and
	 * reaching segmentCount counts a lap.
	 */
	int segmentsPassed;
	int laps;
	int penaltyTimer;
	public static int MAX_WALL_HITS = 4;
	/**
	 * Counts bumper contacts from collideWithCar; a call with none zeroes it.
	 */
	int wallHits;
	int honkTimer;
	/**
	 * Pass limit for sweepBoxes.
	 */
	public static int MAX_COLLISION_STEPS = 4;
	boolean isSliding;
	boolean isVisible;
	/**
	 * Smoke rows hold {age, x jitter, y jitter, z jitter}; age runs 0..5 and jitter 0..9.
	 */
	private static int SMOKE_COUNT = 6;
	int[][] smokeParticles;
	int smokeLevel;
	/**
	 * Dust rows share the smoke layout, with ages 0..11 and jitter in -7..6.
	 */
	private static int DUST_COUNT = 12;
	int[][] dustParticles;
	int dustLevel;
	Texture smokeTexture;
	/**
	 * Nine cfg values, used as three offsets each for the cockpit, chase and rear cameras.
	 */
	short[] tuning = new short[9];
	/**
	 * Lets the brake sound play once per press: set on every non-braking frame, cleared when the
	 * sound starts.
	 */
	boolean wasBraking = false;
	private Vector3D segmentDir;
	private Vector3D carOffset;
	Vector3D transformedCorner = new Vector3D();
	Vector3D bodyOffset = new Vector3D();
	Matrix3D roadMatrix = new Matrix3D();
	Matrix3D segmentMatrix = new Matrix3D();
	Vector3D bounceOffset = new Vector3D();
	AffineTrans tempTransform = new AffineTrans();
	/**
	 * Scroll offset moved by updateSteering; Java's % keeps it within -4095..4095 with the sign of
	 * the running sum.
	 */
	int roadScroll = 0;
	Vector3D probePoint = new Vector3D();
	Vector3D pushOut = new Vector3D();
	/**
	 * Scratch offset shared by resolveBoxes and collideWithCar. resolveBoxes copies its offset
	 * argument into this field and returns push as the difference, so passing this field itself as
	 * offset would give a zero push.
	 */
	private Vector3D tmpResolve;
	/**
	 * Frames until the car-hit sound may play again; each hit sound resets it to 20.
	 */
	private int soundCooldown = 20;
	static final int[] FALLOFF_STEPS = { 2048, 1536, 1024, 768, 512, 256, 128, 96 };
	// boost thresholds above which the opponents speed up, by 8 - the player's place
	static final int[] SPEED_CURVE = { 1024, 896, 768, 640, 512, 384, 256, 128, 64 };
	/**
	 * Boost changes by addDriveDelta index: 0 wall crash +768, 2 edge contact +8, 3 car crash +64,
	 * 4 opponent crash +1600, 5 per-frame drain -24.
	 */
	static final int[] DRIVE_DELTAS = { 768, 8, 8, 64, 1600, -24 };
	
	/**
	 * Allocates scratch vectors; placeCar must run before update or the draw methods, which need
	 * course, trackData and corners.
	 */
	public CarPhysics()
	{
		this.startPending = false;
		this.segmentDir = new Vector3D(0, 0, 0);
		this.carOffset = new Vector3D(0, 0, 0);
		this.tmpResolve = new Vector3D(0, 0, 0);
		this.crashCount = 0;
	}
	
	/**
	 * Wraps around the course: with 10 segments, index 0 gives prev 9 and next 1, and index 9
	 * gives prev 8 and next 0.
	 */
	private void updateSegmentNeighbors()
	{
		this.prevSegment = segmentIndex - 1;
		if (prevSegment < 0) prevSegment = course.segmentCount - 1;
		nextSegment = segmentIndex + 1;
		if (nextSegment >= course.segmentCount) nextSegment = 0;
	}
	
	/**
	 * Puts a car on a course at segment 0, loads the cfg named carName and builds the first
	 * orientation. The course is stored first because updateSegmentNeighbors reads its
	 * segmentCount.
	 */
	public final void placeCar(Course course, String carName,
			Vector3D startPos, Vector3D startRot)
	{
		this.course = course;
		trackData = course.trackPoints;
		segmentIndex = 0;
		respawnSegment = segmentIndex;
		updateSegmentNeighbors();
		penaltyFrames[0] = 12;
		penaltyFrames[1] = 6;
		laps = 0;
		segmentsPassed = 0;
		velocity.z = 0;
		velocity.y = 0;
		velocity.x = 0;
		loadConfig(carName);
		rotation.set(startRot);
		yawAccum = rotation.y;
		prevYaw = rotation.y;
		position.set(startPos);
		respawnPoint.set(position);
		carMatrix.rotateX(rotation.x);
		carMatrix.mulRotateY(rotation.y);
		carMatrix.mulRotateZ(rotation.z);
		// Rotating (-FIXED_ONE, 0, 0) gives the unit heading; update repeats this after every yaw
		// change.
		Vector3D backOffset = new Vector3D(-FIXED_ONE, 0, 0);
		carMatrix.transform(backOffset, forward);
		// Allocated here because updateBodyTransform writes into these four vectors in place.
		corners = new Vector3D[4];
		for (int corner = 0; corner < 4; corner++)
			corners[corner] = new Vector3D();
		initParticles();
	}
	
	/**
	 * Reads /Cars/<carName>.cfg field by field in a fixed order, then derives handling values and
	 * resets the per-race state. Any failure, including a missing resource, is rethrown as a
	 * RuntimeException carrying the path, and the finally block closes the stream in every case.
	 */
	public final void loadConfig(String carName)
	{
		int specIndex = CarShowcase.indexOfCar(carName);
		String path = new StringBuffer().append("/Cars/").append(carName).append(".cfg").toString();
		InputStream input = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(input);
		try
		{
			int[][] gearRows = new int[10][5];
			// Rows of five gear values; the same count later sets topGear to its last row.
			byte rowCount = stream.readByte();
			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < 5; col++)
					gearRows[row][col] = Course.readValue(stream);
			}
			int[] sizes = new int[3];
			for (int k = 0; k < 3; k++)
			{
				sizes[k] = Course.readValue(stream);
				// Sizes are percentages of GameScreen.initialScale, e.g. 80 at a scale of 150
				// becomes 120.
				sizes[k] = sizes[k] * GameScreen.initialScale / 100;
			}
			short[] penaltyPair = new short[2];
			for (int k = 0; k < 2; k++)
				penaltyPair[k] = (short) stream.readUnsignedByte();
			int[] gearData = new int[4];
			for (int k = 0; k < 4; k++)
				gearData[k] = Course.readValue(stream);
			int[] speedBase = new int[2];
			for (int k = 0; k < 2; k++)
				speedBase[k] = Course.readValue(stream);
			// Name and part strings are read with one length byte each so the stream reaches the
			// later fields; they stay local to this method. Each length must be at most 64, the
			// buffer size.
			byte nameCount = stream.readByte();
			byte[] buffer = new byte[64];
			String[] names = new String[nameCount];
			for (int idx = 0; idx < nameCount; idx++)
			{
				byte len = stream.readByte();
				stream.readFully(buffer, 0, len);
				names[idx] = new String(buffer, 0, len);
			}
			byte partCount;
			int[] extras = new int[partCount = stream.readByte()];
			String[] labels = new String[partCount];
			for (int idx = 0; idx < partCount; idx++)
			{
				byte len = stream.readByte();
				stream.readFully(buffer, 0, len);
				labels[idx] = new String(buffer, 0, len);
				extras[idx] = stream.readByte();
			}
			int[] wobbleRates = new int[4];
			for (int k = 0; k < 4; k++)
				wobbleRates[k] = Course.readValue(stream);
			for (int k = 0; k < 9; k++)
				tuning[k] = (short) Course.readValue(stream);
			int[] airTime = new int[2];
			for (int k = 0; k < 2; k++)
				airTime[k] = Course.readValue(stream);
			byte[] shiftRates = new byte[2];
			for (int k = 0; k < 2; k++)
				shiftRates[k] = stream.readByte();
			// These handling values are static, so loading any car resets them for every instance.
			slideAngle = 0;
			slideOffset = 0;
			accelRate = GameScreen.scaleFixed(gearData[0]);
			brakeRate = GameScreen.scaleFixed(gearData[1]);
			maxSlide = gearData[2];
			downforce = gearData[3];
			lateralSpeed = 0;
			slideBuildup = 0;
			steerAmount = 0;
			// Steering rates: the scaled value times FIXED_ONE times 2%, e.g. 10 gives 10 × 4096 ×
			// 200 / 10000 = 819; decelMax uses 1.5%.
			accelMax = GameScreen.scaleFixed(speedBase[0]) * FIXED_ONE * 200 / 10000;
			decelMax = GameScreen.scaleFixed(speedBase[1]) * FIXED_ONE * 150 / 10000;
			speed = 0;
			minSpeed = kmhToUnits(40);
			highSpeed = kmhToUnits(70);
			brakeFrames = 0;
			gearProgress = 0;
			brakePower = penaltyPair[0];
			slideDrag = penaltyPair[1];
			throttleState = 0;
			wobble = 0;
			for (int idx = 0; idx < rowCount; idx++)
			{
				// Converts each row: km/h to speed units (100 → 138), progress length × 160 / 100
				// (50 → 80), and degrees to the 2048 angle scale (90 → 512).
				gearTable[idx][0] = kmhToUnits(gearRows[idx][0]);
				gearTable[idx][1] = gearRows[idx][1] * 10 * 16 / 100;
				gearTable[idx][2] = gearRows[idx][2];
				gearTable[idx][3] = gearRows[idx][3];
				gearTable[idx][4] = degreesToAngle(gearRows[idx][4]);
			}
			// Top gear speed in raw km/h sets the opponents' cruise, start and step speeds as
			// percentages stored in Kart.
			int lastRow = gearRows[rowCount - 1][0];
			Kart.opponentCruise = Kart.cruisePercent * lastRow / 100;
			Kart.opponentStartSpeed = Kart.startPercent * lastRow / 100;
			Kart.opponentCruiseStep = Kart.cruiseStepPercent * lastRow / 100;
			halfWidth = sizes[0];
			frontLength = sizes[1];
			rearLength = sizes[2];
			// These fixed sizes replace the three values just read from the file.
			halfWidth = 53 * GameScreen.initialScale / 100;
			frontLength = 84 * GameScreen.initialScale / 100;
			rearLength = 144 * GameScreen.initialScale / 100;
			gear = 1;
			// The last row is the top gear; gear starts at 1 so row 0 is the base below it.
			topGear = rowCount - 1;
			topSpeed = gearTable[topGear][0];
			shiftTimer = 0;
			shiftTime = shiftRates[0];
			honkTimer = 0;
			curveAmount = 0;
			trackLerp = 0;
			bonusSpeed = 0;
			stateMode = STATE_IDLE;
			powerLevel = targetPower = DEFAULT_POWER;
			powerMax = 256;
			turboTimer = 0;
			flags = 0;
			wallHits = 0;
			targetSpeed = 1000;
			engineForce = 0;
			sideState = SIDE_NONE;
			spinTimer = 0;
			jumpVel = 0;
			airborneLimit = airTime[0];
			suspensionRate[0] = wobbleRates[0];
			suspensionRate[1] = wobbleRates[1];
			wobbleScale[0] = wobbleRates[2];
			wobbleScale[1] = wobbleRates[3];
			frameCounter = 0;
			viewMode = 0;
			penaltyTimer = 0;
			bounceFrames = 0;
			stunTimer = 0;
			bounceSpin = 0;
			cockpitCamera[0] = 20 + tuning[0] * GameScreen.initialScale / 100;
			cockpitCamera[1] = tuning[1] * GameScreen.initialScale / 100;
			cockpitCamera[2] = tuning[2] * GameScreen.initialScale / 100;
			// Camera offsets combine the car's carSpecs row with tuning scaled by
			// GameScreen.initialScale percent; the cockpit camera instead gets a fixed 20 added to
			// its first value.
			chaseCamera[0] = carSpecs[specIndex][0] + tuning[3]
					* GameScreen.initialScale / 100;
			chaseCamera[1] = carSpecs[specIndex][1] + tuning[4]
					* GameScreen.initialScale / 100;
			chaseCamera[2] = carSpecs[specIndex][2] + tuning[5]
					* GameScreen.initialScale / 100;
			rearCamera[0] = carSpecs[specIndex][3] + tuning[6]
					* GameScreen.initialScale / 100;
			rearCamera[1] = carSpecs[specIndex][4] + tuning[7]
					* GameScreen.initialScale / 100;
			rearCamera[2] = carSpecs[specIndex][5] + tuning[8]
					* GameScreen.initialScale / 100;
			return;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(path + ": " + ex);
		}
		finally
		{
			TrackData.close(stream);
		}
	}
	
	/**
	 * Degrees to the 2048-per-turn scale: 90 gives 90 × 2048 / 360 = 512, and 360 gives 2048.
	 */
	private int degreesToAngle(int angle)
	{
		return (angle << 11) / 360;
	}
	
	/**
	 * km/h to speed units by 50000 / 36000: 40 → 55, 70 → 97.
	 */
	public final int kmhToUnits(int kmh)
	{
		return kmh * 50000 / 36000;
	}
	
	/**
	 * Advances the car one frame. steer and throttle are read by sign, a nonzero handbrake
	 * replaces steer with its own value, nitro starts a turbo when a charge is left, and reverse
	 * drives backwards. Traffic is handled with a swept test and opponents with box push-outs;
	 * either array may be null to skip it.
	 */
	public final void update(int steer, int throttle, boolean nitro,
			int handbrake, boolean reverse, Kart[] opponents,
			Kart[] traffic, int trafficCount)
	{
		// No nitro during a crash bounce.
		if (bounceFrames != 0) nitro = false;
		if (handbrake != 0)
		{
			// The handbrake value becomes the steering direction, so a handbrake turn needs no
			// separate steer input.
			steer = handbrake;
			flags |= FLAG_HANDBRAKE;
		}
		else
		{
			flags &= ~FLAG_HANDBRAKE;
		}
		updateSteering(steer);
		if (nitro)
		{
			throttle = 1;
			throttleState = 1;
		}
		// Drains boost by 24 every frame, so a full meter of 2048 empties in 86 frames without
		// gains.
		addDriveDelta(5);
		frameCounter++;
		if (stunTimer > 0) stunTimer--;
		// Crash bounce: braking is forced, spin grows by spinSpeed per frame, and when
		// bounceFrames reaches zero the car is placed back on the segment's centre point with
		// speed and gear reset.
		if ((flags & FLAG_CRASHED) != 0)
		{
			throttle = -1;
			wallHits = 0;
			bounceSpin += spinSpeed;
			bounceFrames--;
			if (bounceFrames == 0)
			{
				crashCount++;
				flags &= ~FLAG_CRASHED;
				// each segment takes 72 ints of track data; put the car back on its centre point
				int crashBase = segmentIndex * 72 + 12;
				position.x = trackData[crashBase + 3];
				position.y = trackData[crashBase + 4];
				position.z = trackData[crashBase + 5];
				speed = 0;
				gear = 1;
				gearProgress = 0;
			}
		}
		// FLAG_HIT lasts until the next update, so code reading flags between frames sees it for
		// one frame.
		if ((flags & FLAG_HIT) != 0) flags &= ~FLAG_HIT;
		if (soundCooldown > 0) soundCooldown--;
		// spinTimer returns to zero from either sign, one step per frame.
		if (spinTimer > 0)
			spinTimer--;
		else if (spinTimer < 0) spinTimer++;
		// While penaltyTimer runs the car is held in gear 1 and loses scaleFixed(8) of progress
		// per frame while it has more than that.
		if (penaltyTimer != 0)
		{
			penaltyTimer--;
			if (gearProgress > GameScreen.scaleFixed(8))
				gearProgress -= GameScreen.scaleFixed(8);
			gear = 1;
		}
		// The brake sound plays once per press: wasBraking is set on any non-braking frame and
		// cleared when the sound plays with the car moving and not crashed.
		if (throttle < 0)
		{
			flags |= FLAG_BRAKING;
			if (wasBraking && speed != 0 && (flags & FLAG_CRASHED) == 0)
			{
				wasBraking = false;
				GameScreen.playSound(5, 1);
			}
		}
		else
		{
			wasBraking = true;
			flags &= ~FLAG_BRAKING;
		}
		// Braking at rest becomes coasting, so the brake alone never drives the car backwards.
		if (speed == 0 && throttle < 0) throttle = 0;
		// Drift is entered by braking during a slide and left once the slide is gone and lateral
		// speed falls below 16 × accelRate, or whenever speed drops below minSpeed.
		if (slideAngle != 0)
		{
			if ((flags & FLAG_BRAKING) != 0)
			{
				flags |= FLAG_DRIFT;
				slideBuildup = 0;
			}
		}
		else if (Math.abs(lateralSpeed) < accelRate * 16)
		{
			flags &= ~FLAG_DRIFT;
		}
		if (speed < minSpeed) flags &= ~FLAG_DRIFT;
		// During a drift, steering grows lateralSpeed and yaw together, twice as fast when
		// steering against the current slide, capped at ±2 × maxSlide. E.g. accelRate 4 and
		// maxSlide 100 take lateralSpeed from 0 to 200 in 50 frames of right steering.
		if ((flags & FLAG_DRIFT) != 0)
		{
			if (steer > 0)
			{
				if (lateralSpeed < 0)
				{
					lateralSpeed += accelRate * 2;
					rotation.y += accelRate * 2;
				}
				else
				{
					lateralSpeed += accelRate;
					rotation.y += accelRate;
				}
				if (lateralSpeed > maxSlide * 2)
					lateralSpeed = maxSlide * 2;
			}
			else if (steer < 0)
			{
				if (lateralSpeed > 0)
				{
					lateralSpeed -= accelRate * 2;
					rotation.y -= accelRate * 2;
				}
				else
				{
					lateralSpeed -= accelRate;
					rotation.y -= accelRate;
				}
				if (lateralSpeed < -maxSlide * 2)
					lateralSpeed = -maxSlide * 2;
			}
			else if (throttle > 0)
			{
				// Throttle without steering straightens the drift by 2 × brakeRate per frame,
				// stopping exactly at zero.
				if (lateralSpeed < 0)
				{
					lateralSpeed += brakeRate * 2;
					rotation.y -= brakeRate * 2;
					if (lateralSpeed > 0) lateralSpeed = 0;
				}
				else if (lateralSpeed > 0)
				{
					lateralSpeed -= brakeRate * 2;
					rotation.y += brakeRate * 2;
					if (lateralSpeed < 0) lateralSpeed = 0;
				}
			}
			else if (lateralSpeed > 0)
			{
				// With no input the drift keeps growing its own way; at the cap slideBuildup
				// rises, and once past 10 × accelRate each frame costs brakePower of progress
				// while yaw keeps adding slideBuildup.
				lateralSpeed += accelRate;
				rotation.y += accelRate * 2;
				if (lateralSpeed >= maxSlide * 2)
				{
					lateralSpeed = maxSlide * 2;
					slideBuildup += accelRate;
					if (slideBuildup > accelRate * 10)
					{
						gearProgress -= GameScreen
								.scaleFixed(brakePower);
						slideBuildup = accelRate * 10;
					}
					rotation.y += slideBuildup;
				}
			}
			else if (lateralSpeed < 0)
			{
				lateralSpeed -= accelRate;
				rotation.y -= accelRate * 2;
				if (lateralSpeed <= -maxSlide * 2)
				{
					lateralSpeed = -maxSlide * 2;
					slideBuildup += accelRate;
					if (slideBuildup > accelRate * 10)
					{
						gearProgress -= GameScreen
								.scaleFixed(brakePower);
						slideBuildup = accelRate * 10;
					}
					rotation.y -= slideBuildup;
				}
			}
		}
		else if (throttle > 0 || speed < minSpeed * 2)
		{
			if (lateralSpeed < 0)
			{
				lateralSpeed += brakeRate * 2;
				rotation.y -= brakeRate * 2;
				if (lateralSpeed > 0) lateralSpeed = 0;
			}
			else if (lateralSpeed > 0)
			{
				lateralSpeed -= brakeRate * 2;
				rotation.y += brakeRate * 2;
				if (lateralSpeed < 0) lateralSpeed = 0;
			}
		}
		// Reverse input acts as throttle with FLAG_REVERSING; without it, a negative speed keeps
		// the flag and turns forward throttle into braking, so the car must stop before it can go
		// forward.
		if (reverse)
		{
			reverse = false;
			throttle = 1;
			flags |= FLAG_REVERSING;
		}
		else if (speed < 0)
		{
			flags |= FLAG_REVERSING;
			if (throttle > 0) throttle = -1;
		}
		else
		{
			flags &= ~FLAG_REVERSING;
		}
		// No control while airborne.
		if ((flags & FLAG_JUMPING) != 0)
		{
			steer = 0;
			throttle = 0;
			handbrake = 0;
		}
		// Steering rate multiplier over 16: 64 (four times) on the handbrake, 10 during a strong
		// slide, 16 otherwise.
		int steerScale;
		if (handbrake != 0)
			steerScale = 64;
		else if (Math.abs(slideAngle) > 32)
			steerScale = 10;
		else
			steerScale = 16;
		if (steer > 0)
		{
			steerAmount += accelMax * steerScale / 16;
			if (steerAmount > FIXED_ONE)
				steerAmount = FIXED_ONE;
			// Below minSpeed full lock stops one short of FIXED_ONE.
			if (speed < minSpeed && steerAmount == FIXED_ONE)
				steerAmount = FIXED_ONE - 1;
		}
		else if (steer < 0)
		{
			steerAmount -= accelMax * steerScale / 16;
			if (steerAmount < -FIXED_ONE)
				steerAmount = -FIXED_ONE;
			if (speed < minSpeed && steerAmount == -FIXED_ONE)
				steerAmount = -FIXED_ONE + 1;
		}
		else
		{
			// Without steering, steerAmount decays toward zero and snaps there once within one
			// step, e.g. 300 with a decay of 200 becomes 100 and then 0.
			int decay = decelMax * steerScale / 16;
			if (steerAmount > 0) steerAmount -= decay;
			if (steerAmount < 0) steerAmount += decay;
			if (Math.abs(steerAmount) < decay) steerAmount = 0;
		}
		// Braking ramps brakeFrames 2, 4, 6, 8 and removes brakePower × brakeFrames / 8 of
		// progress, half that during a slide; with brakePower 20 that is 5, 10, 15, then 20 per
		// frame.
		if (throttle < 0)
		{
			if (brakeFrames < 8) brakeFrames += 2;
			if (slideAngle != 0)
				gearProgress -= this.brakePower * brakeFrames / 16;
			else
				gearProgress -= this.brakePower * brakeFrames / 8;
			throttleState = -1;
		}
		else
		{
			brakeFrames = 0;
		}
		// The handbrake costs a further brakePower / 2 per frame on top of any braking.
		if (handbrake != 0)
		{
			gearProgress -= this.brakePower / 2;
			throttleState = -1;
		}
		// Coasting while not shifting loses one unit of progress per frame; with throttle or
		// reverse, a negative curveAmount from the last frame adds progress.
		if (shiftTimer == 0)
		{
			if (throttle == 0 && !reverse)
			{
				if (gearProgress >= 0) gearProgress--;
				throttleState = 0;
			}
			else if (curveAmount < 0)
			{
				gearProgress -= GameScreen.scaleFixed(curveAmount) / 64;
			}
		}
		else
		{
			shiftTimer--;
		}
		// stateMode here still holds the previous frame's edge result, because the edge tests run
		// later in this update.
		bonusSpeed = 0;
		if (shiftTimer == 0)
		{
			if (stateMode != STATE_IDLE)
			{
				if (stateMode == STATE_CRASH)
				{
					if (speed > minSpeed)
					{
						bonusSpeed = GameScreen.scaleFixed(penaltyFrames[0]);
						gearProgress -= bonusSpeed;
					}
				}
				else if (stateMode == STATE_BOOST && speed > minSpeed)
				{
					bonusSpeed = GameScreen.scaleFixed(penaltyFrames[1]);
					gearProgress -= bonusSpeed;
				}
			}
			// Sliding above minSpeed + 10 drags progress by slideDrag, halved when there is no
			// lateral speed.
			if (slideAngle != 0 && speed > minSpeed + 10)
			{
				if (lateralSpeed != 0)
				{
					gearProgress -= GameScreen.scaleFixed(slideDrag);
				}
				else
				{
					gearProgress -= GameScreen.scaleFixed(slideDrag) / 2;
				}
			}
		}
		// A turbo starts only with at least one 256 charge and none already running; when it ends,
		// early or not, one charge is spent, so 768 allows three turbos.
		if (nitro && (powerLevel / 256) != 0 && turboTimer == 0)
		{
			turboTimer = FLASH_TIME;
			GameScreen.playSound(6, 1);
		}
		if (turboTimer > 0)
		{
			turboTimer--;
			if (throttle < 0 || handbrake != 0) turboTimer = 0;
			if (turboTimer == 0)
			{
				powerLevel -= 256;
				flags &= ~FLAG_TURBO;
			}
			else
			{
				flags |= FLAG_TURBO;
			}
		}
		else
		{
			flags &= ~FLAG_TURBO;
		}
		// If powerLevel moved to another 256 step, targetPower first jumps to that step keeping
		// its remainder, then moves one eighth of the way: target 520 and level 600 give (520 × 7
		// + 600) / 8 = 530.
		if (powerLevel != targetPower)
		{
			if ((powerLevel / 256) != (targetPower / 256))
				targetPower = targetPower % 256
						+ (powerLevel / 256) * 256;
			targetPower = (targetPower * 7 + powerLevel) / 8;
		}
		// Throttle adds scaleFixed(16) of progress, NITRO_MULT times that in a turbo. Passing the
		// gear length upshifts, resets progress and starts the shift timer; in top gear or while
		// reversing progress is held at the length instead.
		if (shiftTimer == 0 && throttle > 0)
		{
			if ((flags & FLAG_TURBO) != 0)
				gearProgress += NITRO_MULT * GameScreen.scaleFixed(16);
			else
				gearProgress += GameScreen.scaleFixed(16);
			throttleState = 1;
			if (gear < topGear && (flags & FLAG_REVERSING) == 0)
			{
				if (gearProgress > gearTable[gear][1])
				{
					gearProgress = 0;
					gear++;
					throttleState = 0;
					shiftTimer = shiftTime;
				}
			}
			else if (gearProgress >= gearTable[gear][1])
			{
				gearProgress = gearTable[gear][1];
			}
		}
		if (throttleState == 1)
			flags |= FLAG_ACCEL;
		else
			flags &= ~FLAG_ACCEL;
		// Negative progress drops a gear and starts the lower gear full, so speed continues from
		// its top end; gear 1 floors at zero.
		if (gearProgress < 0)
		{
			if (gear > 1)
			{
				gear--;
				shiftTimer = 0;
				gearProgress = gearTable[gear][1];
			}
			else
			{
				gearProgress = 0;
			}
		}
		// Speed interpolates between the previous and current gear end speeds by the eased
		// progress fraction. E.g. half progress gives t 2048 and easeSlip 2560, so between 100 and
		// 200 speed is 100 + 2560 × 100 / 4096 = 162.
		int blend = easeSlip(
				gearProgress * FIXED_ONE / gearTable[gear][1]);
		speed = gearTable[gear - 1][0]
				+ blend * (gearTable[gear][0] - gearTable[gear - 1][0])
						/ FIXED_ONE;
		// Turbo scales speed by 4505 / 4096, e.g. 200 becomes 219.
		if ((flags & FLAG_TURBO) != 0) speed = 4505 * speed / FIXED_ONE;
		// Reversing negates speed; nonzero progress whose speed rounds to 0 is kept at -1 so the
		// next frame still sees speed < 0.
		if ((flags & FLAG_REVERSING) != 0)
		{
			speed = -speed;
			if (speed == 0 && gearProgress != 0) speed = -1;
		}
		// targetSpeed follows columns 2 to 3 of the gear by the eased fraction; during a shift it
		// moves from the old gear's end value to the new gear's start value as the shift timer
		// runs down.
		if (shiftTimer == 0)
		{
			targetSpeed = gearTable[gear][2]
					+ blend
							* (gearTable[gear][3] - gearTable[gear][2])
							/ FIXED_ONE;
		}
		else
		{
			int shiftProgress = (shiftTime - shiftTimer) * FIXED_ONE
					/ shiftTime;
			targetSpeed = gearTable[gear - 1][3]
					+ shiftProgress
							* (gearTable[gear][2] - gearTable[gear - 1][3])
							/ FIXED_ONE;
		}
		// engineForce scales how far steering turns the car. Reversing uses row 0's force times
		// -speed / (3 × minSpeed); gears above 1 interpolate column 4 by progress; gear 1 ramps up
		// from zero below minSpeed and then interpolates toward the gear's value up to its end
		// speed.
		if ((flags & FLAG_REVERSING) != 0)
		{
			engineForce = gearTable[0][4] * -speed / (minSpeed * 3);
		}
		else if (gear > 1)
		{
			engineForce = gearTable[gear - 1][4]
					+ gearProgress
							* (gearTable[gear][4] - gearTable[gear - 1][4])
							/ gearTable[gear][1];
		}
		else if (speed < minSpeed)
		{
			if (speed < 1)
				engineForce = 0;
			else
				engineForce = gearTable[0][4] * speed / minSpeed;
		}
		else
		{
			engineForce = gearTable[0][4]
					+ (speed - minSpeed) * (gearTable[gear][4] - gearTable[0][4])
							/ (gearTable[gear][0] - minSpeed);
		}
		// Turbo halves turning force.
		if ((flags & FLAG_TURBO) != 0) engineForce >>= 1;
		if (throttleState != 1) flags &= ~FLAG_WOBBLE;
		// The wobble limit shrinks with gear: gear 1 gives 4 + 6 × 6 = 40, gear 6 gives 10.
		// Accelerating pushes wobble up and latches FLAG_WOBBLE at the limit, braking pushes it
		// down, coasting while moving leaves it unchanged, and at rest or while latched it returns
		// to zero by 4 from below and 2 from above.
		int slipLimit = 4 + (7 - gear) * 6;
		if (speed != 0 && (flags & FLAG_WOBBLE) == 0)
		{
			if (throttleState < 0)
			{
				wobble -= GameScreen.scaleFixed(6);
				if (wobble < -slipLimit) wobble = -slipLimit;
			}
			else if (throttleState > 0)
			{
				if (wobble < 0)
					wobble += GameScreen.scaleFixed(6);
				else
					wobble += GameScreen.scaleFixed(6);
				if (wobble > slipLimit)
				{
					wobble = slipLimit;
					flags |= FLAG_WOBBLE;
				}
			}
		}
		else if (wobble < 0)
		{
			if (wobble <= -4)
				wobble += 4;
			else
				wobble = 0;
		}
		else if (wobble > 0)
		{
			if (wobble >= 2)
				wobble -= 2;
			else
				wobble = 0;
		}
		// Steering past driftThreshold starts or grows a slide above minSpeed; the threshold is
		// 3328 at top speed and rises toward 4096 at rest, e.g. top 300 and speed 150 give 3328 +
		// 768 × 150 / 300 = 3712.
		int driftThreshold = 3328
				+ 768 * (gearTable[topGear][0] - speed)
						/ gearTable[topGear][0];
		if ((slideAngle != 0 && steer != 0
				|| Math.abs(steerAmount) >= driftThreshold)
				&& speed > minSpeed)
		{
			if (steerAmount > 0)
			{
				slideAngle += accelRate;
				if (slideAngle > maxSlide) slideAngle = maxSlide;
			}
			else
			{
				slideAngle -= accelRate;
				if (slideAngle < -maxSlide) slideAngle = -maxSlide;
			}
		}
		else if (slideAngle >= brakeRate)
		{
			// Without slide input the angle unwinds by brakeRate per frame, half of it going into
			// yaw, and snaps to zero once smaller than brakeRate.
			slideAngle -= brakeRate;
			rotation.y += brakeRate / 2;
		}
		else if (slideAngle <= -brakeRate)
		{
			slideAngle += brakeRate;
			rotation.y -= brakeRate / 2;
		}
		else
		{
			slideAngle = 0;
		}
		// slideOffset grows with the square of the slide: maxSlide 100 and slideAngle 50 give
		// fraction 2048, square 1024, so 1024 × 100 / 4096 = 25.
		if (slideAngle > 0)
			slideOffset = fixedSquare(
					slideAngle * FIXED_ONE / maxSlide) * maxSlide
					/ FIXED_ONE;
		else
			slideOffset = -(fixedSquare(
					-slideAngle * FIXED_ONE / maxSlide) * maxSlide) / FIXED_ONE;
		// A slide raises turning force by |slideOffset| × 16 / 4096, e.g. 25 adds 400 / 4096,
		// about 10%.
		engineForce = engineForce
				* (FIXED_ONE + Math.abs(slideOffset) * 16) / FIXED_ONE;
		// Holding the brake until brakeFrames reaches 8 with no slide starts one at angle 1 and
		// adds a maxSlide-sized boost to turning force.
		if (slideAngle == 0 && brakeFrames >= 8)
		{
			slideAngle = 1;
			engineForce = engineForce
					* (FIXED_ONE + maxSlide * 16) / FIXED_ONE;
		}
		// FLAG_HIGH_SLIP marks steering beyond the drift threshold; updateSmoke reads it.
		if (Math.abs(steerAmount) >= driftThreshold)
			flags |= FLAG_HIGH_SLIP;
		else
			flags &= ~FLAG_HIGH_SLIP;
		// Yaw change is engineForce × eased steer × 1.1 / FIXED_ONE, mirrored when reversing. E.g.
		// force 40 at full lock: easeRotation(4096) = 4096, so 40 × 4096 × 110 / 409600 = 44 angle
		// units.
		int turnAmount;
		if (steerAmount < 0)
			turnAmount = -easeRotation(-steerAmount);
		else
			turnAmount = easeRotation(steerAmount);
		if ((flags & FLAG_REVERSING) != 0)
			rotation.y -= engineForce * turnAmount * 110 / (100 * FIXED_ONE);
		else
			rotation.y += engineForce * turnAmount * 110 / (100 * FIXED_ONE);
		// Matrix and heading are rebuilt after the yaw change so velocity uses this frame's
		// direction; each component is multiplied and then divided, truncating toward zero.
		carMatrix.rotateX(rotation.x);
		carMatrix.mulRotateY(rotation.y);
		carMatrix.mulRotateZ(rotation.z);
		Vector3D backOffset = new Vector3D(-FIXED_ONE, 0, 0);
		carMatrix.transform(backOffset, forward);
		velocity.set(forward);
		velocity.x *= speed;
		velocity.y *= speed;
		velocity.z *= speed;
		velocity.x /= FIXED_ONE;
		velocity.y /= FIXED_ONE;
		velocity.z /= FIXED_ONE;
		// Drift adds a sideways part: lateral is velocity turned 90 degrees in XZ, scaled by
		// lateralSpeed × downforce / 131072, so lateralSpeed 200 with downforce 64 adds about 10%
		// of speed sideways.
		if (lateralSpeed != 0 || (flags & FLAG_DRIFT) != 0)
		{
			Vector3D lateral = new Vector3D();
			lateral.y = velocity.y;
			lateral.x = -velocity.z;
			lateral.z = velocity.x;
			int lateralScale = 0x10000;
			velocity.x += lateral.x * (lateralSpeed * downforce)
					/ (lateralScale * 2);
			velocity.y += lateral.y * (lateralSpeed * downforce)
					/ (lateralScale * 2);
			velocity.z += lateral.z * (lateralSpeed * downforce)
					/ (lateralScale * 2);
		}
		// Collisions run before the move so collideWithCar can replace velocity and
		// collideWithOpponents can shift position first.
		if (traffic != null) collideWithTraffic(traffic, trafficCount);
		if (opponents != null) collideWithOpponents(opponents);
		previousPosition.set(position);
		position.x += velocity.x;
		position.y += velocity.y;
		position.z += velocity.z;
		// Surface at the new position; low bytes 5 and 4 force the two hard-edge crashes below.
		surfaceType = course.surfaceAt(position.x,
				position.z, segmentIndex);
		// Edge state starts clear each frame; the tests below may set it, and later tests
		// overwrite earlier ones.
		stateMode = STATE_IDLE;
		sideState = SIDE_NONE;
		sideStrength = 0;
		int halfWidthSq = halfWidth * halfWidth;
		Vector3D p1 = new Vector3D();
		Vector3D p2 = new Vector3D();
		Vector3D edge = new Vector3D();
		Vector3D edgeNormal = new Vector3D(0, 0, 0);
		Vector3D push = new Vector3D(0, 0, 0);
		Vector3D probe = new Vector3D(0, 0, 0);
		// Each edge test turns a row's direction 90 degrees in XZ and dots it with the vector from
		// the car to the row's second point, a signed distance scaled by the row length. Row 0
		// counts as touched once the dot rises above -halfWidth²; sideStrength is that overlap /
		// 4096, capped at 16.
		int segBase = segmentIndex * 72;
		edge.x = -(trackData[segBase + 6 + 2]
				- trackData[segBase + 3 + 2]);
		edge.z = trackData[segBase + 6]
				- trackData[segBase + 3];
		p1.x = trackData[segBase + 6]
				- position.x;
		p1.z = trackData[segBase + 6 + 2]
				- position.z;
		long dotA;
		if ((dotA = edge.x * p1.x + edge.z * p1.z) > -halfWidthSq)
		{
			addDriveDelta(2);
			stateMode = STATE_BOOST;
			sideState = SIDE_POSITIVE;
			sideStrength = (int) ((dotA + halfWidthSq) / FIXED_ONE);
			if (sideStrength > 16) sideStrength = 16;
			GameScreen.getSoundState(4);
		}
		else
		{
			GameScreen.getSoundState(4);
		}
		int base2 = segmentIndex * 72 + 24;
		edge.x = -(trackData[base2 + 6 + 2]
				- trackData[base2 + 3 + 2]);
		edge.z = trackData[base2 + 6]
				- trackData[base2 + 3];
		long edgeThreshold = (edge.x * edge.x
				+ edge.z * edge.z) / 16;
		p1.x = trackData[base2 + 6]
				- position.x;
		p1.z = trackData[base2 + 6 + 2]
				- position.z;
		// Hard edge on row 2: the dot rising above -length² / 16, or surface 5, means a crash,
		// with boost +768, a spin if fast, and this frame's move undone.
		if (edge.x * p1.x + edge.z * p1.z > -edgeThreshold
				|| (surfaceType & 0xff) == 5)
		{
			crashCount++;
			stateMode = STATE_CRASH;
			sideState = SIDE_POSITIVE;
			addDriveDelta(0);
			if (speed > minSpeed) spinTimer = SPIN_TIME;
			position.x -= velocity.x;
			position.y -= velocity.y;
			position.z -= velocity.z;
			int savedX = position.x;
			int savedZ = position.z;
			// Turning the perpendicular back gives a direction along the row; projecting velocity
			// on its unit vector keeps only motion parallel to the wall, and half of that plus
			// 1/512 of the perpendicular edge vector is added to position.
			edgeNormal.x = -edge.z;
			edgeNormal.z = edge.x;
			edgeNormal.y = 0;
			if (edge.z != 0 || edge.x != 0)
			{
				push.x = velocity.x;
				push.z = velocity.z;
				edgeNormal.unit();
				long projection = (edgeNormal.x * push.x
						+ edgeNormal.z * push.z) / FIXED_ONE;
				push.x = (int) (edgeNormal.x * projection
						/ FIXED_ONE);
				push.z = (int) (edgeNormal.z * projection
						/ FIXED_ONE);
				position.x += push.x / 2;
				position.z += push.z / 2;
				position.x += edge.x / 512;
				position.z += edge.z / 512;
				// If the slide still ends on wall surface, the pre-slide spot is restored.
				if (course.surfaceAt(position.x,
						position.z, segmentIndex) == 5)
				{
					position.x = savedX;
					position.z = savedZ;
				}
				// Steering snaps to full lock one way, or to centre if it was already past a
				// quarter lock (1024) the other way, and yaw turns 16 units; the direction depends
				// on FLAG_BACKWARDS.
				if ((flags & FLAG_BACKWARDS) != 0)
				{
					if (steerAmount < 1024)
						steerAmount = -FIXED_ONE;
					else
						steerAmount = 0;
					rotation.y -= 16;
				}
				else
				{
					if (steerAmount > -1024)
						steerAmount = FIXED_ONE;
					else
						steerAmount = 0;
					rotation.y += 16;
				}
				// Speed is cut to at most the length of the slide vector: progress drops
				// scaleFixed(16) per pass, downshifting as needed, and speed is re-interpolated
				// linearly without easeSlip until it fits or gear 1 runs out.
				probe.x = push.x + edge.x / 256;
				probe.z = push.z + edge.z / 256;
				int dist;
				if ((dist = Util3D
						.sqrt(probe.x * probe.x
								+ probe.z * probe.z)) < speed)
				{
					while (speed > dist && gear >= 1)
					{
						gearProgress -= GameScreen
								.scaleFixed(16);
						if (gearProgress < 0)
						{
							gear--;
							if (gear < 1)
							{
								gear = 1;
								shiftTimer = 0;
								speed = 0;
								gearProgress = 0;
								break;
							}
							gearProgress = gearTable[gear][1];
						}
						speed = gearTable[gear - 1][0]
								+ gearProgress
										* (gearTable[gear][0]
												- gearTable[gear
														- 1][0])
										/ gearTable[gear][1];
					}
					if (gear < 1)
					{
						gear = 1;
						shiftTimer = 0;
					}
				}
			}
		}
		// Row 3 mirrors row 0 on the other side: touching when the dot falls below halfWidth²,
		// with SIDE_NEGATIVE.
		int base3 = segmentIndex * 72 + 36;
		edge.x = -(trackData[base3 + 6 + 2]
				- trackData[base3 + 3 + 2]);
		edge.z = trackData[base3 + 6]
				- trackData[base3 + 3];
		p2.x = trackData[base3 + 6]
				- position.x;
		p2.z = trackData[base3 + 6 + 2]
				- position.z;
		long dotC;
		if ((dotC = edge.x * p2.x + edge.z * p2.z) < halfWidthSq)
		{
			addDriveDelta(2);
			stateMode = STATE_BOOST;
			sideState = SIDE_NEGATIVE;
			sideStrength = (int) ((halfWidthSq - dotC) / FIXED_ONE);
			if (sideStrength > 16) sideStrength = 16;
			GameScreen.getSoundState(4);
		}
		else
		{
			GameScreen.getSoundState(4);
		}
		// Row 5 mirrors row 2 for the other wall, using surface 4, the opposite spin and steering,
		// and a push of -edge / 512.
		int base4 = segmentIndex * 72 + 60;
		edge.x = -(trackData[base4 + 6 + 2]
				- trackData[base4 + 3 + 2]);
		edge.z = trackData[base4 + 6]
				- trackData[base4 + 3];
		long edgeThresholdB = (edge.x * edge.x
				+ edge.z * edge.z) / 16;
		p2.x = trackData[base4 + 6]
				- position.x;
		p2.z = trackData[base4 + 6 + 2]
				- position.z;
		if (edge.x * p2.x + edge.z * p2.z < edgeThresholdB
				|| (surfaceType & 0xff) == 4)
		{
			addDriveDelta(0);
			crashCount++;
			stateMode = STATE_CRASH;
			sideState = SIDE_NEGATIVE;
			if (speed > minSpeed) spinTimer = -SPIN_TIME;
			position.x -= velocity.x;
			position.y -= velocity.y;
			position.z -= velocity.z;
			int savedX = position.x;
			int savedZ = position.z;
			edgeNormal.x = -edge.z;
			edgeNormal.z = edge.x;
			edgeNormal.y = 0;
			if (edge.z != 0 || edge.x != 0)
			{
				push.x = velocity.x;
				push.z = velocity.z;
				edgeNormal.unit();
				long projection2 = (edgeNormal.x * push.x
						+ edgeNormal.z * push.z) / FIXED_ONE;
				push.x = (int) (edgeNormal.x * projection2
						/ FIXED_ONE);
				push.z = (int) (edgeNormal.z * projection2
						/ FIXED_ONE);
				position.x += push.x / 2;
				position.z += push.z / 2;
				position.x += -edge.x / 512;
				position.z += -edge.z / 512;
				if (course.surfaceAt(position.x,
						position.z, segmentIndex) == 4)
				{
					position.x = savedX;
					position.z = savedZ;
				}
				if ((flags & FLAG_BACKWARDS) != 0)
				{
					if (steerAmount > -1024)
						steerAmount = FIXED_ONE;
					else
						steerAmount = 0;
					rotation.y += 16;
				}
				else
				{
					if (steerAmount < 1024)
						steerAmount = -FIXED_ONE;
					else
						steerAmount = 0;
					rotation.y -= 16;
				}
				probe.x = push.x + edge.x / 256;
				probe.z = push.z + edge.z / 256;
				int dist;
				if ((dist = Util3D
						.sqrt(probe.x * probe.x
								+ probe.z * probe.z)) < speed)
				{
					while (speed > dist && gear >= 1)
					{
						gearProgress -= GameScreen
								.scaleFixed(16);
						if (gearProgress < 0)
						{
							gear--;
							if (gear < 1)
							{
								gear = 1;
								shiftTimer = 0;
								speed = 0;
								gearProgress = 0;
								break;
							}
							gearProgress = gearTable[gear][1];
						}
						speed = gearTable[gear - 1][0]
								+ gearProgress
										* (gearTable[gear][0]
												- gearTable[gear
														- 1][0])
										/ gearTable[gear][1];
					}
				}
			}
		}
		// After a wall push the surface is read again at the final position.
		if ((surfaceType & 0xff) > 3)
			surfaceType = course.surfaceAt(position.x,
					position.z, segmentIndex);
		groundHeight = course.groundHeightAt(position.x,
				position.z, surfaceType >> 8, surfaceType & 0xff, true);
		// Picks the nearest of the first points of rows 1, 2 and 5 by squared XZ distance, with
		// ties favouring row 1; axisOff is that row's offset plus 3.
		Vector3D toSeg = new Vector3D(0, 0, 0);
		int base5 = segmentIndex * 72 + 12;
		toSeg.x = position.x
				- trackData[base5 + 3];
		toSeg.z = position.z
				- trackData[base5 + 3 + 2];
		int base6 = segmentIndex * 72 + 24;
		p2.x = position.x
				- trackData[base6 + 3];
		p2.z = position.z
				- trackData[base6 + 3 + 2];
		int base7 = segmentIndex * 72 + 60;
		p1.x = position.x
				- trackData[base7 + 3];
		p1.z = position.z
				- trackData[base7 + 3 + 2];
		int distA = p2.x * p2.x + p2.z * p2.z;
		int distB = p1.x * p1.x + p1.z * p1.z;
		int distC = toSeg.x * toSeg.x + toSeg.z * toSeg.z;
		Vector3D nearest = new Vector3D(0, 0, 0);
		int axisOff;
		if (distA < distB)
		{
			if (distA < distC)
			{
				nearest.set(p2);
				axisOff = 27;
			}
			else
			{
				nearest.set(toSeg);
				axisOff = 15;
			}
		}
		else if (distB < distC)
		{
			nearest.set(p1);
			axisOff = 63;
		}
		else
		{
			nearest.set(toSeg);
			axisOff = 15;
		}
		int prevIndex = segmentIndex;
		int newIndex = segmentIndex;
		Vector3D segTangent = new Vector3D(0, 0, 0);
		// Segment stepping uses the chosen row's direction, second point minus first. A negative
		// dot with the car relative to the first point means it is past the front end, so the
		// segment advances: first at x 100, second at 0 and car at 110 give tangent -100, offset
		// 10, dot -1000.
		int nearBase = segmentIndex * 72 + axisOff;
		segTangent.x = trackData[nearBase + 3]
				- trackData[nearBase];
		segTangent.z = trackData[nearBase + 3 + 2]
				- trackData[nearBase + 2];
		if (segTangent.x * nearest.x
				+ segTangent.z * nearest.z < 0L)
		{
			newIndex++;
			segmentsPassed++;
			// Wrapping to segment 0 also restarts frameCounter.
			if (newIndex == course.segmentCount)
			{
				newIndex = 0;
				frameCounter = 0;
			}
		}
		// The reversed test measures from the second point; being beyond it means the car went
		// back a segment.
		segTangent.x = -segTangent.x;
		segTangent.z = -segTangent.z;
		nearest.x = position.x
				- trackData[nearBase + 3];
		nearest.z = position.z
				- trackData[nearBase + 3 + 2];
		if (segTangent.x * nearest.x
				+ segTangent.z * nearest.z < 0L)
		{
			newIndex--;
			segmentsPassed--;
			if (newIndex < 0) newIndex = course.segmentCount - 1;
		}
		// A lap counts when segmentsPassed reaches segmentCount; backward steps subtract, so
		// crossing the line backwards and forwards again adds no extra lap. nearest is re-measured
		// for the new segment.
		if (prevIndex != newIndex)
		{
			if (segmentsPassed >= course.segmentCount)
			{
				segmentsPassed -= course.segmentCount;
				laps++;
			}
			segmentIndex = newIndex;
			int newSegBase = segmentIndex * 72 + axisOff;
			nearest.x = position.x
					- trackData[newSegBase + 3];
			nearest.z = position.z
					- trackData[newSegBase + 3 + 2];
		}
		updateSegmentNeighbors();
		// Row 1 direction, second point to first, drives trackLerp and the backwards test.
		int headBase = segmentIndex * 72 + 12;
		Vector3D segDirB = new Vector3D(0, 0, 0);
		segDirB.x = trackData[headBase + 3]
				- trackData[headBase + 6];
		segDirB.y = trackData[headBase + 4]
				- trackData[headBase + 7];
		segDirB.z = trackData[headBase + 5]
				- trackData[headBase + 8];
		long progressQ;
		// trackLerp is the car's projection on row 1 from the chosen row's second point, divided
		// by row 1's squared length and clamped to 0..4095; both dot products are divided by 256
		// first.
		if ((progressQ = 4096L
				* ((segDirB.x * nearest.x
						+ segDirB.z * nearest.z)
						/ 256)
				/ ((segDirB.x * segDirB.x
						+ segDirB.z * segDirB.z) / 256)) < 0L)
			progressQ = 0L;
		if (progressQ > 4095L) progressQ = 4095L;
		trackLerp = (int) progressQ;
		if (sideState == SIDE_NEGATIVE)
			getRoadHeightAt(segmentIndex, 3, 5, 1);
		else if (sideState == SIDE_POSITIVE)
			getRoadHeightAt(segmentIndex, 0, 2, 1);
		else
			getRoadHeight();
		// slope is the height difference along row 1, or between row 1 of this and the previous
		// segment after a change; facing backwards swaps the ends. It becomes curveAmount for the
		// next frame.
		int groundBefore = groundHeight;
		int idxA = segmentIndex * 72 + 12 + 4;
		int idxB = segmentIndex * 72 + 12 + 7;
		if ((flags & FLAG_BACKWARDS) == 0)
		{
			if (segmentIndex != prevIndex)
			{
				idxA = segmentIndex * 72 + 12 + 4;
				idxB = prevIndex * 72 + 12 + 4;
			}
		}
		else if (segmentIndex != prevIndex)
		{
			idxB = segmentIndex * 72 + 12 + 7;
			idxA = prevIndex * 72 + 12 + 7;
		}
		else
		{
			int swap = idxA;
			idxA = idxB;
			idxB = swap;
		}
		int slope = trackData[idxA]
				- trackData[idxB];
		curveAmount = slope;
		// slopeAhead compares against row 1's first height two segments back, or one ahead when
		// facing backwards, wrapped around the course.
		int idxC;
		if ((flags & FLAG_BACKWARDS) == 0)
		{
			if ((idxC = segmentIndex - 2) < 0)
				idxC += course.segmentCount;
		}
		else if ((idxC = segmentIndex + 1) >= course.segmentCount)
		{
			idxC -= course.segmentCount;
		}
		int slopeAhead = trackData[idxB]
				- trackData[idxC * 72 + 12 + 4];
		// While jumping and fast, y follows jumpVel, which drops by 5 per frame, and respawnPoint
		// stays on the ground below.
		if ((flags & FLAG_JUMPING) != 0
				&& position.y - groundBefore >= 0
				&& speed > highSpeed)
		{
			position.y += jumpVel;
			jumpVel -= 5;
			respawnPoint.x = position.x;
			respawnPoint.y = groundBefore;
			respawnPoint.z = position.z;
		}
		else if (segmentIndex != prevIndex && speed > highSpeed
				&& slopeAhead > slope + airborneLimit + topSpeed
						- speed)
		{
			// Take-off needs a segment change above highSpeed and slopeAhead beyond slope +
			// airborneLimit + (topSpeed - speed), so faster cars need a smaller lip.
			respawnPoint.set(position);
			if ((flags & FLAG_JUMPING) == 0)
			{
				// jumpVel is slopeAhead / 4 clamped to -15..30, e.g. 80 gives 20.
				jumpVel = slopeAhead / 4;
				if (jumpVel > 30) jumpVel = 30;
				if (jumpVel < -15) jumpVel = -15;
				if ((flags & FLAG_BACKWARDS) != 0)
				{
					respawnSegment = prevIndex - 1;
					if (respawnSegment < 0)
						respawnSegment += course.segmentCount;
				}
				else
				{
					respawnSegment = prevIndex;
				}
				flags |= FLAG_JUMPING;
			}
		}
		else
		{
			// Landing plays sound 3, resets the throttle state and puts the car on the ground;
			// every grounded frame refreshes respawnPoint and respawnSegment.
			if ((flags & FLAG_JUMPING) != 0)
			{
				GameScreen.playSound(3, 1);
				throttleState = 0;
				position.y = groundHeight;
			}
			else
			{
				position.y = Math.max(groundBefore,
						groundHeight);
			}
			respawnPoint.set(position);
			jumpVel = 0;
			respawnSegment = segmentIndex;
			flags &= ~FLAG_JUMPING;
		}
		// Facing against row 1's direction, including exactly sideways, sets FLAG_BACKWARDS.
		if (segDirB.x * forward.x
				+ segDirB.z * forward.z > 0L)
		{
			flags &= ~FLAG_BACKWARDS;
			isReversed = false;
		}
		else
		{
			flags |= FLAG_BACKWARDS;
			isReversed = true;
		}
		// yawAccum takes the change before wrapping and prevYaw stores the wrapped value, so a
		// turn across 0 or 2048 still adds the true step.
		yawAccum += rotation.y - prevYaw;
		if (rotation.y >= 2048) rotation.y -= 2048;
		if (rotation.y < 0) rotation.y += 2048;
		prevYaw = rotation.y;
		updateBodyTransform();
		if (honkTimer > 0) honkTimer--;
	}
	
	/**
	 * Height of row 1 at the car: the car's offset from the row's second point is projected on the
	 * row in XZ and that point's y moves by the same share of the rise. E.g. row 100 long, rise
	 * 20, car 50 along: ratio 50, height + 10. The row's points must differ in XZ, since the
	 * length divides.
	 */
	public final int getRoadHeight()
	{
		carOffset.set(0, 0, 0);
		segmentDir.set(0, 0, 0);
		int base = segmentIndex * 72 + 12;
		carOffset.x = position.x - trackData[base + 6];
		carOffset.z = position.z - trackData[base + 8];
		segmentDir.x = trackData[base + 3] - trackData[base + 6];
		segmentDir.y = trackData[base + 4] - trackData[base + 7];
		segmentDir.z = trackData[base + 5] - trackData[base + 8];
		int dotH = segmentDir.x * carOffset.x + segmentDir.z * carOffset.z;
		int len = Util3D.sqrt(segmentDir.x * segmentDir.x + segmentDir.z * segmentDir.z);
		int ratio = dotH / len;
		return trackData[base + 7] + segmentDir.y * ratio / len;
	}
	
	/**
	 * Same interpolation on row lastRow of the given segment.
	 */
	private int getRoadHeightAt(int segment, int firstRow, int lastRow, int step)
	{
		int base = segment * 72 + 12 * lastRow;
		carOffset.set(0, 0, 0);
		segmentDir.set(0, 0, 0);
		carOffset.x = position.x - trackData[base + 6];
		carOffset.z = position.z - trackData[base + 8];
		segmentDir.x = trackData[base + 3] - trackData[base + 6];
		segmentDir.y = trackData[base + 4] - trackData[base + 7];
		segmentDir.z = trackData[base + 5] - trackData[base + 8];
		int dotI = segmentDir.x * carOffset.x + segmentDir.z * carOffset.z;
		int len2 = Util3D.sqrt(segmentDir.x * segmentDir.x + segmentDir.z * segmentDir.z);
		int ratio2 = dotI / len2;
		return trackData[base + 7] + segmentDir.y * ratio2 / len2;
	}
	
	/**
	 * Builds the road tilt, the world shadow quad and the body transform from the state update
	 * left; an airborne car keeps the take-off segment's tilt.
	 */
	public final void updateBodyTransform()
	{
		if ((flags & FLAG_JUMPING) == 0)
		{
			int blendT;
			if ((blendT = trackLerp) < BLEND_RANGE)
			{
				// blend the previous and current segment angles, taking the short way round
				int cur;
				int prev;
				if ((prev = (cur = segmentIndex) - 1) < 0)
					prev = course.segmentCount - 1;
				int prevX = course.xCoords[prev];
				int curX = course.xCoords[cur];
				int prevZ = course.zCoords[prev];
				int curZ = course.zCoords[cur];
				// Angle differences over half a turn are unwrapped before blending: prev 2000 and
				// cur 40 become -48 and 40, so the blend passes through 0.
				if (curX > prevX)
				{
					if (curX - prevX > 1024) curX -= 2048;
				}
				else if (prevX - curX > 1024)
				{
					prevX -= 2048;
				}
				if (curZ > prevZ)
				{
					if (curZ - prevZ > 1024) curZ -= 2048;
				}
				else if (prevZ - curZ > 1024)
				{
					prevZ -= 2048;
				}
				// Linear blend over the first half of the segment; trackLerp 1024 weights both
				// angles equally.
				int ix = (curX * blendT
						+ prevX * (BLEND_RANGE - blendT))
						/ BLEND_RANGE;
				int iz = (curZ * blendT
						+ prevZ * (BLEND_RANGE - blendT))
						/ BLEND_RANGE;
				// Rotating by iz, tilting by -ix and rotating back by -iz tilts the road about the
				// horizontal axis set by iz without changing its heading.
				segmentMatrix.setIdentity();
				segmentMatrix.mulRotateY(iz);
				segmentMatrix.mulRotateX(-ix);
				segmentMatrix.mulRotateY(-iz);
			}
			else
			{
				segmentMatrix.copy(
						course.segmentMatrices[segmentIndex]);
			}
		}
		else
		{
			segmentMatrix.copy(
					course.segmentMatrices[respawnSegment]);
		}
		// Heading adds a quarter turn (512) and the slide angle; a bounce adds bounceSpin and
		// shifts the anchor along forward by bounceSpin / 4 units.
		int heading = rotation.y + 512 + slideAngle;
		bodyOffset.set(respawnPoint);
		roadMatrix.setIdentity();
		if (bounceFrames != 0)
		{
			bodyOffset.x += forward.x * bounceSpin / 16384;
			bodyOffset.y += forward.y * bounceSpin / 16384;
			bodyOffset.z += forward.z * bounceSpin / 16384;
			heading += bounceSpin;
		}
		roadMatrix.translate(bodyOffset.x, bodyOffset.y, bodyOffset.z);
		roadMatrix.mul(segmentMatrix);
		roadMatrix.mulRotateY(heading);
		// Shadow box in car space: ±halfWidth across, from -frontLength to rearLength less 30
		// scaled; the corners are replaced by their world positions.
		int left = -this.halfWidth;
		int right = this.halfWidth;
		int back = -frontLength;
		int front = rearLength
				- 30 * GameScreen.initialScale / 100;
		corners[0].set(left, 0, back);
		corners[1].set(right, 0, back);
		corners[2].set(right, 0, front);
		corners[3].set(left, 0, front);
		for (int corner = 0; corner < 4; corner++)
		{
			roadMatrix.transformPoint(corners[corner],
					transformedCorner);
			corners[corner].set(transformedCorner);
		}
		int sideShift = 0;
		int liftShift = 0;
		bodyMatrix.setIdentity();
		int yawAngle = rotation.y + 512 + slideAngle;
		// Chase-view sway: wobble rolls the body about X, and turning force × steer, the slide
		// clamped to ±300 and spinTimer × 4 tip it about Z.
		if (viewMode == 0)
		{
			sideShift = wobble * wobbleScale[0] / FIXED_ONE;
			int pitch = engineForce * steerAmount / 16384;
			int clampedSlide;
			if ((clampedSlide = slideAngle) > 300)
				clampedSlide = 300;
			if (clampedSlide < -300) clampedSlide = -300;
			liftShift = pitch
					- clampedSlide * wobbleScale[1] / FIXED_ONE
					+ spinTimer * 4;
			// At full slide a sine shake whose phase follows frameCounter × speed is added.
			if (Math.abs(slideAngle) == maxSlide)
				liftShift += 16
						* FixedMath.sin(
								frameCounter * speed * 8)
						/ 32768;
			// Edge contact adds a sideways shake scaled by sideStrength and a lean toward the
			// touched side.
			if (bonusSpeed != 0 && stateMode == STATE_BOOST)
			{
				sideShift += sideStrength
						* FixedMath.sin(
								frameCounter * speed * 8)
						/ 32768;
				liftShift += sideState * sideStrength;
			}
		}
		// During a bounce the body is offset along forward by bounceSpin / 4 units and spun by
		// bounceSpin.
		if (bounceFrames != 0 && viewMode == 0)
		{
			bounceOffset.x = forward.x * bounceSpin / 16384;
			bounceOffset.y = forward.y * bounceSpin / 16384;
			bounceOffset.z = forward.z * bounceSpin / 16384;
			bodyMatrix.m03 = position.x + bounceOffset.x;
			bodyMatrix.m13 = position.y + bounceOffset.y;
			bodyMatrix.m23 = position.z + bounceOffset.z;
			bodyMatrix.mul(segmentMatrix);
			bodyMatrix.mulRotateY(yawAngle + bounceSpin);
			bodyMatrix.mulRotateX(sideShift);
			bodyMatrix.mulRotateZ(liftShift);
		}
		else
		{
			bodyMatrix.m03 = position.x;
			bodyMatrix.m13 = position.y;
			bodyMatrix.m23 = position.z;
			bodyMatrix.mul(segmentMatrix);
			bodyMatrix.mulRotateY(yawAngle);
			bodyMatrix.mulRotateX(sideShift);
			bodyMatrix.mulRotateZ(liftShift);
		}
		// The stored transform is scaled to a quarter on each axis and given a fixed extra Y
		// rotation.
		bodyMatrix.store(bodyTransform);
		tempTransform.setIdentity();
		tempTransform.m00 /= 4;
		tempTransform.m11 /= 4;
		tempTransform.m22 /= 4;
		bodyTransform.mul(tempTransform);
		tempTransform.setIdentity();
		tempTransform.rotationY(2035);
		bodyTransform.mul(tempTransform);
	}
	
	/**
	 * Advances roadScroll by (targetSpeed - 1000) / 20 and turns the wheel 110 per frame while
	 * steering, returning 55 per frame; five frames right give 550, clamped to 495.
	 */
	public final void updateSteering(int steer)
	{
		roadScroll -= (targetSpeed - 1000) / 20;
		roadScroll %= 4096;
		if (steer > 0)
			wheelTurn += 110;
		else if (steer < 0)
			wheelTurn -= 110;
		else if (wheelTurn > 0)
		{
			wheelTurn -= 55;
			if (wheelTurn < 0) wheelTurn = 0;
		}
		else if (wheelTurn < 0)
		{
			wheelTurn += 55;
			if (wheelTurn > 0) wheelTurn = 0;
		}
		if (wheelTurn > 495)
		{
			wheelTurn = 495;
			return;
		}
		if (wheelTurn < -495) wheelTurn = -495;
	}
	
	/**
	 * Draws the shadow quad from the four world corners with transparency on, turning it off again
	 * after render.
	 */
	public final void drawShadow(PrimitiveBuffer buffer)
	{
		buffer.effect.setTransparency(true);
		buffer.begin(67108864, 2096);
		buffer.addVertex(corners[0].x, corners[0].y,
				corners[0].z);
		buffer.addAttribute(0);
		buffer.addVertex(corners[1].x, corners[1].y,
				corners[1].z);
		buffer.addAttribute(0);
		buffer.addVertex(corners[2].x, corners[2].y,
				corners[2].z);
		buffer.addAttribute(0);
		buffer.addVertex(corners[3].x, corners[3].y,
				corners[3].z);
		buffer.addAttribute(0);
		buffer.render();
		buffer.effect.setTransparency(false);
	}
	
	/**
	 * Resolves overlaps with opponents by box push-out. A kart is checked only while this car is
	 * within 100 above respawnPoint and within 768 on both X and Z, then within a circle of
	 * squared radius 4 × rival front × rear.
	 */
	private void collideWithOpponents(Kart[] karts)
	{
		if (karts == null) return;
		Vector3D fwd = new Vector3D(forward.x, 0, forward.z);
		Vector3D side = new Vector3D(-forward.z, 0, forward.x);
		int[] halfSize = new int[3];
		halfSize[0] = frontLength;
		halfSize[1] = rearLength;
		halfSize[2] = halfWidth;
		for (int idx = 0; idx < karts.length; idx++)
		{
			Kart rival = karts[idx];
			Vector3D toRival;
			if (position.y - respawnPoint.y < 100
					&& Math.abs((toRival = new Vector3D(
							rival.position.x - position.x, 0,
							rival.position.z - position.z)).x) < 768
					&& Math.abs(toRival.z) < 768)
			{
				int distSq = toRival.x * toRival.x + toRival.z * toRival.z;
				int reachSq = rival.frontLength * rival.rearLength * 2;
				if (distSq < reachSq + reachSq)
				{
					// Normalises the rival's forward vector in place.
					rival.forward.unit();
					Vector3D rivalDir = new Vector3D(rival.forward);
					Vector3D rivalSide = new Vector3D(-rival.forward.z, 0, rival.forward.x);
					int[] rivalHalf = new int[3];
					rivalHalf[0] = rival.frontLength;
					rivalHalf[1] = rival.rearLength;
					rivalHalf[2] = rival.halfWidth;
					Vector3D push = new Vector3D();
					int hit;
					if ((hit = resolveBoxes(fwd, side, rivalDir, rivalSide, halfSize,
							rivalHalf, toRival, push)) != 0)
					{
						int dotFwd = fwd.x * rivalDir.x + fwd.z * rivalDir.z;
						// Hard hit: speed × 36000 / 55000 over 120 (speed 200 gives 130) with a
						// heading dot that is not positive. The car enters the crash bounce with
						// stun 50 and boost +1600.
						if (speed * 36000 / 55000 > 120 && dotFwd <= 0)
						{
							flags |= FLAG_CRASHED;
							flags |= FLAG_HIT;
							if (soundCooldown == 0)
							{
								GameScreen.playSound(2, 1);
								soundCooldown = 20;
							}
							addDriveDelta(4);
							bounceVector.x = rival.position.x
									- position.x;
							bounceVector.z = rival.position.z
									- position.z;
							bounceFrames = bumpFrames;
							stunTimer = 50;
							bounceSpin = 0;
						}
						else
						{
							flags |= FLAG_HIT;
							if (soundCooldown == 0)
							{
								GameScreen.playSound(2, 1);
								soundCooldown = 20;
							}
							// Soft hit: position moves by push × 5000 / 4096, about 1.22 times the
							// push; a one-sided contact forces steering away and spins above
							// minSpeed, while contact on both sides only spins.
							position.x += 5000 * push.x / FIXED_ONE;
							position.z += 5000 * push.z / FIXED_ONE;
							if ((hit & (HIT_RIGHT | HIT_LEFT)) == (HIT_RIGHT
									| HIT_LEFT))
							{
								if (speed > minSpeed)
									spinTimer = SPIN_TIME;
							}
							else if ((hit & HIT_RIGHT) != 0)
							{
								steerAmount = FIXED_ONE;
								rotation.y += 16;
								if (speed > minSpeed)
									spinTimer = SPIN_TIME;
							}
							else if ((hit & HIT_LEFT) != 0)
							{
								steerAmount = -FIXED_ONE;
								rotation.y -= 16;
								if (speed > minSpeed)
									spinTimer = -SPIN_TIME;
							}
							int limitA;
							// Front contact while driving forward caps speed at speed minus the
							// push length, shaving progress and downshifting as in the wall code.
							if ((hit & HIT_FRONT) != 0
									&& (flags & FLAG_REVERSING) == 0
									&& (limitA = speed
											- (int) Math.sqrt(
													push.x * push.x
															+ push.z
																	* push.z))
											< speed)
							{
								while (speed > limitA && gear >= 1)
								{
									gearProgress -= GameScreen
											.scaleFixed(16);
									if (gearProgress < 0)
									{
										gear--;
										if (gear < 1)
										{
											gear = 1;
											shiftTimer = 0;
											speed = 0;
											gearProgress = 0;
											break;
										}
										gearProgress = gearTable[gear][1];
									}
									speed = gearTable[gear - 1][0]
											+ gearProgress
													* (gearTable[gear][0]
															- gearTable[gear
																	- 1][0])
													/ gearTable[gear][1];
								}
							}
							int limitB;
							// Rear contact while reversing raises the negative speed toward zero
							// by the push length; running out of progress stops the car.
							if ((hit & HIT_REAR) != 0
									&& (flags & FLAG_REVERSING) != 0
									&& (limitB = speed
											+ (int) Math.sqrt(
													push.x * push.x
															+ push.z
																	* push.z))
											> speed)
							{
								while (speed < limitB)
								{
									gearProgress -= GameScreen
											.scaleFixed(16);
									if (gearProgress < 0)
									{
										gearProgress = 0;
										speed = 0;
										break;
									}
									speed = -(gearTable[gear - 1][0]
											+ gearProgress
													* (gearTable[gear][0]
															- gearTable[gear
																	- 1][0])
													/ gearTable[gear][1]);
								}
							}
						}
					}
				}
			}
		}
	}
	
	// Tests the corners of each box against the other one and accumulates how far they overlap.
	final int resolveBoxes(Vector3D fwd, Vector3D side, Vector3D otherFwd,
			Vector3D otherSide, int[] extents, int[] otherExtents,
			Vector3D offset, Vector3D push)
	{
		// First the rival's four corners, relative to this car, are tested against this car's box;
		// each hit moves the running offset by the push-out, so later corners see the separated
		// position.
		int hit = 0;
		tmpResolve.set(offset);
		push.x = 0;
		push.y = 0;
		probePoint.x = otherFwd.x * otherExtents[AXIS_FRONT] / FIXED_ONE
				+ otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.x;
		probePoint.y = otherFwd.y * otherExtents[AXIS_FRONT] / FIXED_ONE
				+ otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.y;
		probePoint.z = otherFwd.z * otherExtents[AXIS_FRONT] / FIXED_ONE
				+ otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.z;
		int hitA;
		if ((hitA = testCorner(fwd, side, extents, probePoint, pushOut)) != 0)
		{
			hit |= hitA;
			tmpResolve.x -= pushOut.x;
			tmpResolve.y -= pushOut.y;
			tmpResolve.z -= pushOut.z;
		}
		probePoint.x = otherFwd.x * otherExtents[AXIS_FRONT] / FIXED_ONE
				- otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.x;
		probePoint.y = otherFwd.y * otherExtents[AXIS_FRONT] / FIXED_ONE
				- otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.y;
		probePoint.z = otherFwd.z * otherExtents[AXIS_FRONT] / FIXED_ONE
				- otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.z;
		int hitB;
		if ((hitB = testCorner(fwd, side, extents, probePoint, pushOut)) != 0)
		{
			hit |= hitB;
			tmpResolve.x -= pushOut.x;
			tmpResolve.y -= pushOut.y;
			tmpResolve.z -= pushOut.z;
		}
		probePoint.x = -(otherFwd.x * otherExtents[AXIS_REAR]) / FIXED_ONE
				+ otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.x;
		probePoint.y = -(otherFwd.y * otherExtents[AXIS_REAR]) / FIXED_ONE
				+ otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.y;
		probePoint.z = -(otherFwd.z * otherExtents[AXIS_REAR]) / FIXED_ONE
				+ otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.z;
		int hitC;
		if ((hitC = testCorner(fwd, side, extents, probePoint, pushOut)) != 0)
		{
			hit |= hitC;
			tmpResolve.x -= pushOut.x;
			tmpResolve.y -= pushOut.y;
			tmpResolve.z -= pushOut.z;
		}
		probePoint.x = -(otherFwd.x * otherExtents[AXIS_REAR]) / FIXED_ONE
				- otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.x;
		probePoint.y = -(otherFwd.y * otherExtents[AXIS_REAR]) / FIXED_ONE
				- otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.y;
		probePoint.z = -(otherFwd.z * otherExtents[AXIS_REAR]) / FIXED_ONE
				- otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + tmpResolve.z;
		int hitD;
		if ((hitD = testCorner(fwd, side, extents, probePoint, pushOut)) != 0)
		{
			hit |= hitD;
			tmpResolve.x -= pushOut.x;
			tmpResolve.y -= pushOut.y;
			tmpResolve.z -= pushOut.z;
		}
		// Then this car's four corners, taken relative to the moved rival, are tested against the
		// rival's box; a hit replaces hit with the fixed code for that corner.
		probePoint.x = fwd.x * extents[AXIS_FRONT] / FIXED_ONE
				+ side.x * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.x;
		probePoint.y = fwd.y * extents[AXIS_FRONT] / FIXED_ONE
				+ side.y * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.y;
		probePoint.z = fwd.z * extents[AXIS_FRONT] / FIXED_ONE
				+ side.z * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.z;
		if (testCorner(otherFwd, otherSide, otherExtents, probePoint, pushOut) != 0)
		{
			hit = HIT_FRONT | HIT_RIGHT;
			tmpResolve.x += pushOut.x;
			tmpResolve.y += pushOut.y;
			tmpResolve.z += pushOut.z;
		}
		probePoint.x = fwd.x * extents[AXIS_FRONT] / FIXED_ONE
				- side.x * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.x;
		probePoint.y = fwd.y * extents[AXIS_FRONT] / FIXED_ONE
				- side.y * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.y;
		probePoint.z = fwd.z * extents[AXIS_FRONT] / FIXED_ONE
				- side.z * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.z;
		if (testCorner(otherFwd, otherSide, otherExtents, probePoint, pushOut) != 0)
		{
			hit = HIT_FRONT | HIT_LEFT;
			tmpResolve.x += pushOut.x;
			tmpResolve.y += pushOut.y;
			tmpResolve.z += pushOut.z;
		}
		probePoint.x = -(fwd.x * extents[AXIS_REAR]) / FIXED_ONE
				+ side.x * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.x;
		probePoint.y = -(fwd.y * extents[AXIS_REAR]) / FIXED_ONE
				+ side.y * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.y;
		probePoint.z = -(fwd.z * extents[AXIS_REAR]) / FIXED_ONE
				+ side.z * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.z;
		if (testCorner(otherFwd, otherSide, otherExtents, probePoint, pushOut) != 0)
		{
			hit = HIT_REAR | HIT_RIGHT;
			tmpResolve.x += pushOut.x;
			tmpResolve.y += pushOut.y;
			tmpResolve.z += pushOut.z;
		}
		probePoint.x = -(fwd.x * extents[AXIS_REAR]) / FIXED_ONE
				- side.x * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.x;
		probePoint.y = -(fwd.y * extents[AXIS_REAR]) / FIXED_ONE
				- side.y * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.y;
		probePoint.z = -(fwd.z * extents[AXIS_REAR]) / FIXED_ONE
				- side.z * extents[AXIS_SIDE] / FIXED_ONE - tmpResolve.z;
		if (testCorner(otherFwd, otherSide, otherExtents, probePoint, pushOut) != 0)
		{
			hit = HIT_REAR | HIT_LEFT;
			tmpResolve.x += pushOut.x;
			tmpResolve.y += pushOut.y;
			tmpResolve.z += pushOut.z;
		}
		// With no corner inside, overlapping circles of the two half widths still count as a front
		// hit and are pushed apart in proportion to the overlap: offset x 30 with reach 80 moves
		// the offset by 30 × 50 / 80 = 18.
		if (hit == 0)
		{
			int dist = (int) Math.sqrt(offset.x * offset.x + offset.z * offset.z);
			int reach = extents[AXIS_SIDE] + otherExtents[AXIS_SIDE];
			if (dist < reach)
			{
				hit = HIT_FRONT;
				tmpResolve.x -= offset.x * (reach - dist) / reach;
				tmpResolve.y -= offset.y * (reach - dist) / reach;
				tmpResolve.z -= offset.z * (reach - dist) / reach;
			}
		}
		// push is the total change of the offset; collideWithOpponents adds a scaled copy to this
		// car's position.
		push.x = tmpResolve.x - offset.x;
		push.y = tmpResolve.y - offset.y;
		push.z = tmpResolve.z - offset.z;
		return hit;
	}
	
	// Returns which face of the box the point lies behind and stores the push-out vector in out.
	final int testCorner(Vector3D fwd, Vector3D side, int[] extents,
			Vector3D point, Vector3D out)
	{
		// Inside when along lies in (-rear, front) and across in (-side, side), both measured in
		// the box's frame by dot products over FIXED_ONE.
		int along;
		int across;
		if ((along = Vector3D.innerProduct(point, fwd) / FIXED_ONE) < extents[AXIS_FRONT]
				&& along > -extents[AXIS_REAR]
				&& (across = Vector3D.innerProduct(point, side) / FIXED_ONE) < extents[AXIS_SIDE]
				&& across > -extents[AXIS_SIDE])
		{
			// Depths to the nearer end face and the nearer side face; the one with the smaller
			// magnitude wins. E.g. front 84, side 53, along 80, across 10 give depths -4 and -43,
			// so out is 4 units along fwd and the result is HIT_FRONT; along 0 counts as the front
			// half but reports HIT_REAR.
			int depthAlong;
			if (along < 0)
				depthAlong = extents[AXIS_REAR] + along;
			else
				depthAlong = -(extents[AXIS_FRONT] - along);
			int depthAcross;
			if (across < 0)
				depthAcross = extents[AXIS_SIDE] + across;
			else
				depthAcross = -(extents[AXIS_SIDE] - across);
			if (Math.abs(depthAlong) < Math.abs(depthAcross))
			{
				out.x = -(fwd.x * depthAlong / FIXED_ONE);
				out.z = -(fwd.z * depthAlong / FIXED_ONE);
				if (along > 0) return HIT_FRONT;
				return HIT_REAR;
			}
			out.x = -(side.x * depthAcross / FIXED_ONE);
			out.z = -(side.z * depthAcross / FIXED_ONE);
			if (across > 0) return HIT_RIGHT;
			return HIT_LEFT;
		}
		return 0;
	}
	
	// Steps both boxes along their moves until a corner contact is found, halving the moves each time.
	final int sweepBoxes(Vector3D fwd, Vector3D side, Vector3D otherFwd,
			Vector3D otherSide, int[] extents, int[] otherExtents,
			Vector3D offset, Vector3D move, Vector3D otherMove)
	{
		// current starts at the given offset and start is that offset less both moves, so start
		// plus the moves recreates current.
		Vector3D corner = new Vector3D();
		Vector3D current = new Vector3D(offset);
		Vector3D start = new Vector3D(current.x - (move.x + otherMove.x),
				current.y - (move.y + otherMove.y), current.z - (move.z + otherMove.z));
		int result = 0;
		int steps = MAX_COLLISION_STEPS;
		boolean firstStep = true;
		while (steps > 0)
		{
			steps--;
			result &= ~CONTACT_SIDE;
			corner.x = otherFwd.x * otherExtents[AXIS_FRONT] / FIXED_ONE
					+ otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + current.x;
			corner.y = otherFwd.y * otherExtents[AXIS_FRONT] / FIXED_ONE
					+ otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + current.y;
			corner.z = otherFwd.z * otherExtents[AXIS_FRONT] / FIXED_ONE
					+ otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + current.z;
			int contactA;
			// A rival corner inside this box gives the rival's end bit plus this box's face bits,
			// the classify result shifted down by 4; a centre result of 256 shifts to 16, the
			// CONTACT_FRONT bit.
			if ((contactA = classifyCorner(fwd, side, extents, corner)) != 0)
				return finishSweep(result | (CONTACT_FRONT | contactA >> 4), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = otherFwd.x * otherExtents[AXIS_FRONT] / FIXED_ONE
					- otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + current.x;
			corner.y = otherFwd.y * otherExtents[AXIS_FRONT] / FIXED_ONE
					- otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + current.y;
			corner.z = otherFwd.z * otherExtents[AXIS_FRONT] / FIXED_ONE
					- otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + current.z;
			int contactB;
			if ((contactB = classifyCorner(fwd, side, extents, corner)) != 0)
				return finishSweep(result | (CONTACT_FRONT | contactB >> 4), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = -(otherFwd.x * otherExtents[AXIS_REAR]) / FIXED_ONE
					+ otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + current.x;
			corner.y = -(otherFwd.y * otherExtents[AXIS_REAR]) / FIXED_ONE
					+ otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + current.y;
			corner.z = -(otherFwd.z * otherExtents[AXIS_REAR]) / FIXED_ONE
					+ otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + current.z;
			int contactC;
			if ((contactC = classifyCorner(fwd, side, extents, corner)) != 0)
				return finishSweep(result | (CONTACT_REAR | contactC >> 4), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = -(otherFwd.x * otherExtents[AXIS_REAR]) / FIXED_ONE
					- otherSide.x * otherExtents[AXIS_SIDE] / FIXED_ONE + current.x;
			corner.y = -(otherFwd.y * otherExtents[AXIS_REAR]) / FIXED_ONE
					- otherSide.y * otherExtents[AXIS_SIDE] / FIXED_ONE + current.y;
			corner.z = -(otherFwd.z * otherExtents[AXIS_REAR]) / FIXED_ONE
					- otherSide.z * otherExtents[AXIS_SIDE] / FIXED_ONE + current.z;
			int contactD;
			if ((contactD = classifyCorner(fwd, side, extents, corner)) != 0)
				return finishSweep(result | (CONTACT_REAR | contactD >> 4), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = fwd.x * extents[AXIS_FRONT] / FIXED_ONE
					+ side.x * extents[AXIS_SIDE] / FIXED_ONE - current.x;
			corner.y = fwd.y * extents[AXIS_FRONT] / FIXED_ONE
					+ side.y * extents[AXIS_SIDE] / FIXED_ONE - current.y;
			corner.z = fwd.z * extents[AXIS_FRONT] / FIXED_ONE
					+ side.z * extents[AXIS_SIDE] / FIXED_ONE - current.z;
			int contactE;
			// One of this car's corners inside the rival gives that corner's HIT bits plus the
			// rival face's CONTACT bits.
			if ((contactE = classifyCorner(otherFwd, otherSide, otherExtents, corner)) != 0)
				return finishSweep(result | (HIT_FRONT | HIT_RIGHT | contactE), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = fwd.x * extents[AXIS_FRONT] / FIXED_ONE
					- side.x * extents[AXIS_SIDE] / FIXED_ONE - current.x;
			corner.y = fwd.y * extents[AXIS_FRONT] / FIXED_ONE
					- side.y * extents[AXIS_SIDE] / FIXED_ONE - current.y;
			corner.z = fwd.z * extents[AXIS_FRONT] / FIXED_ONE
					- side.z * extents[AXIS_SIDE] / FIXED_ONE - current.z;
			int contactF;
			if ((contactF = classifyCorner(otherFwd, otherSide, otherExtents, corner)) != 0)
				return finishSweep(result | (HIT_FRONT | HIT_LEFT | contactF), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = -(fwd.x * extents[AXIS_REAR]) / FIXED_ONE
					+ side.x * extents[AXIS_SIDE] / FIXED_ONE - current.x;
			corner.y = -(fwd.y * extents[AXIS_REAR]) / FIXED_ONE
					+ side.y * extents[AXIS_SIDE] / FIXED_ONE - current.y;
			corner.z = -(fwd.z * extents[AXIS_REAR]) / FIXED_ONE
					+ side.z * extents[AXIS_SIDE] / FIXED_ONE - current.z;
			int contactG;
			if ((contactG = classifyCorner(otherFwd, otherSide, otherExtents, corner)) != 0)
				return finishSweep(result | (HIT_REAR | HIT_RIGHT | contactG), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			corner.x = -(fwd.x * extents[AXIS_REAR]) / FIXED_ONE
					- side.x * extents[AXIS_SIDE] / FIXED_ONE - current.x;
			corner.y = -(fwd.y * extents[AXIS_REAR]) / FIXED_ONE
					- side.y * extents[AXIS_SIDE] / FIXED_ONE - current.y;
			corner.z = -(fwd.z * extents[AXIS_REAR]) / FIXED_ONE
					- side.z * extents[AXIS_SIDE] / FIXED_ONE - current.z;
			int contactH;
			if ((contactH = classifyCorner(otherFwd, otherSide, otherExtents, corner)) != 0)
				return finishSweep(result | (HIT_REAR | HIT_LEFT | contactH), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			// Fallback: a 3D centre distance below the sum of half widths counts as a front and
			// centre contact.
			if ((int) Math.sqrt(offset.x * offset.x + offset.y * offset.y
					+ offset.z * offset.z) < extents[AXIS_SIDE] + otherExtents[AXIS_SIDE])
				return finishSweep(result | (HIT_FRONT | CONTACT_SIDE), steps, firstStep,
						move, otherMove, current, start, offset, fwd, otherFwd);
			firstStep = false;
			// steps is 3 here after the first pass, so a pass with no contact returns 0 at this
			// point.
			if (steps == MAX_COLLISION_STEPS - 1) return 0;
			move.x += move.x / 2;
			move.y += move.y / 2;
			move.z += move.z / 2;
			otherMove.x += otherMove.x / 2;
			otherMove.y += otherMove.y / 2;
			otherMove.z += otherMove.z / 2;
			current.x = start.x + move.x + otherMove.x;
			current.y = start.y + move.y + otherMove.y;
			current.z = start.z + move.z + otherMove.z;
		}
		if (result == 0) result = HIT_FRONT;
		return result;
	}
	
	final int finishSweep(int result, int stepsLeft, boolean firstStep,
			Vector3D move, Vector3D otherMove, Vector3D current,
			Vector3D start, Vector3D offset, Vector3D fwd, Vector3D otherFwd)
	{
		// With stepsLeft 0 on the first step the result is marked as a bumper contact and new
		// moves are set, 16 units along each heading when the offset is zero, or 1/32 of the
		// offset apart; otherwise moves are halved.
		if (stepsLeft == 0)
		{
			if (firstStep)
			{
				result |= FLAG_BUMPER;
				if (offset.x == 0 && offset.z == 0)
				{
					move.x = -fwd.x * 16 / FIXED_ONE;
					move.y = -fwd.y * 16 / FIXED_ONE;
					move.z = -fwd.z * 16 / FIXED_ONE;
					otherMove.x = otherFwd.x * 16 / FIXED_ONE;
					otherMove.y = otherFwd.y * 16 / FIXED_ONE;
					otherMove.z = otherFwd.z * 16 / FIXED_ONE;
				}
				else
				{
					move.x = -offset.x / 32;
					move.y = -offset.y / 32;
					move.z = -offset.z / 32;
					otherMove.x = offset.x / 32;
					otherMove.y = offset.y / 32;
					otherMove.z = offset.z / 32;
				}
			}
			else
			{
				move.x /= 2;
				move.y /= 2;
				move.z /= 2;
				otherMove.x /= 2;
				otherMove.y /= 2;
				otherMove.z /= 2;
			}
		}
		else
		{
			// With steps left, each move keeps its larger half (7 - 3 = 4, -7 + 3 = -4) and
			// current is placed at start plus the reduced moves.
			move.x -= move.x / 2;
			move.y -= move.y / 2;
			move.z -= move.z / 2;
			otherMove.x -= otherMove.x / 2;
			otherMove.y -= otherMove.y / 2;
			otherMove.z -= otherMove.z / 2;
			current.x = start.x + move.x + otherMove.x;
			current.y = start.y + move.y + otherMove.y;
			current.z = start.z + move.z + otherMove.z;
		}
		if (result == 0) result = HIT_FRONT;
		return result;
	}
	
	/**
	 * Same inside test as testCorner, but classifies where the point sits: the outer half of the
	 * front or rear length, else the outer quarter of the width on each side, else the middle.
	 */
	final int classifyCorner(Vector3D fwd, Vector3D side, int[] extents,
			Vector3D point)
	{
		int along;
		int across;
		if ((along = Vector3D.innerProduct(point, fwd) / FIXED_ONE) < extents[AXIS_FRONT]
				&& along > -extents[AXIS_REAR]
				&& (across = Vector3D.innerProduct(point, side) / FIXED_ONE) < extents[AXIS_SIDE]
				&& across > -extents[AXIS_SIDE])
		{
			int contact;
			// E.g. front 84: along 50 > 42 is a front contact; along 10 with side 53 and across 45
			// > 39 is a right contact.
			if (along > extents[AXIS_FRONT] / 2)
			{
				contact = CONTACT_FRONT;
			}
			else if (along < -(extents[AXIS_REAR] / 2))
			{
				contact = CONTACT_REAR;
			}
			else
			{
				int sideLimit = 3 * extents[AXIS_SIDE] / 4;
				if (across > sideLimit)
					contact = CONTACT_RIGHT;
				else if (across < -sideLimit)
					contact = CONTACT_LEFT;
				else
					contact = CONTACT_SIDE;
			}
			return contact;
		}
		return 0;
	}
	
	/**
	 * Swept collision with one traffic car, using both cars' next-frame positions; the rival's box
	 * is enlarged by half again.
	 */
	private void collideWithCar(Kart rival)
	{
		int bumped = 0;
		if (position.y - respawnPoint.y < 100)
		{
			// Offset between the two cars after this frame's moves, flattened to XZ.
			tmpResolve.set(rival.position.x + rival.velocity.x - (position.x + velocity.x), 0,
					rival.position.z + rival.velocity.z - (position.z + velocity.z));
			if (Math.abs(tmpResolve.x) < 768 && Math.abs(tmpResolve.z) < 768)
			{
				int distSq = tmpResolve.x * tmpResolve.x + tmpResolve.z * tmpResolve.z;
				// Circle prefilter: reach is this car's longer half length plus 1.5 times the
				// rival's longer one.
				int longest;
				if (this.frontLength > rearLength)
					longest = this.frontLength;
				else
					longest = rearLength;
				int reach;
				if (rival.frontLength > rival.rearLength)
					reach = longest + rival.frontLength * 3 / 2;
				else
					reach = longest + rival.rearLength * 3 / 2;
				if (distSq < reach * reach)
				{
					Vector3D fwd = new Vector3D(forward.x, 0, forward.z);
					Vector3D side = new Vector3D(-forward.z, 0, forward.x);
					int[] halfSize = new int[3];
					halfSize[0] = this.frontLength;
					halfSize[1] = rearLength;
					halfSize[2] = halfWidth;
					// Own velocity along the heading at current speed, compared with the rival's
					// to judge closing speed.
					Vector3D scaledFwd = new Vector3D(fwd.x * this.speed / FIXED_ONE, 0, fwd.z * this.speed / FIXED_ONE);
					Vector3D ownMove = new Vector3D(velocity.x, 0, velocity.z);
					Vector3D rivalMove = new Vector3D(rival.velocity.x, 0, rival.velocity.z);
					Vector3D rivalDir = new Vector3D(rival.forward.x, 0, rival.forward.z);
					Vector3D rivalSide = new Vector3D(-rivalDir.z, 0, rivalDir.x);
					int[] rivalHalf = new int[3];
					rivalHalf[0] = rival.frontLength * 3 / 2;
					rivalHalf[1] = rival.rearLength * 3 / 2;
					rivalHalf[2] = rival.halfWidth * 3 / 2;
					Vector3D nudge = new Vector3D();
					int hit;
					if ((hit = sweepBoxes(fwd, side, rivalDir, rivalSide, halfSize, rivalHalf,
							tmpResolve, ownMove, rivalMove)) != 0)
					{
						RaceScreen.debugText = "";
						// Both cars take the moves that sweepBoxes left in ownMove and rivalMove.
						velocity.x = ownMove.x;
						velocity.z = ownMove.z;
						rival.velocity.x = rivalMove.x;
						rival.velocity.z = rivalMove.z;
						// One-sided side hits nudge the cars apart by 16 / FIXED_ONE of this car's
						// side axis; other hits use 1/32 of the centre difference. The nudge is
						// equal and opposite on the two cars.
						if ((hit & HIT_LEFT) != 0 && (hit & HIT_RIGHT) == 0)
						{
							nudge.x = -(side.x * 16) / FIXED_ONE;
							nudge.z = -(side.z * 16) / FIXED_ONE;
						}
						else if ((hit & HIT_RIGHT) != 0 && (hit & HIT_LEFT) == 0)
						{
							nudge.x = side.x * 16 / FIXED_ONE;
							nudge.z = side.z * 16 / FIXED_ONE;
						}
						else
						{
							nudge.x = (rival.position.x - position.x) / 32;
							nudge.z = (rival.position.z - position.z) / 32;
						}
						velocity.x -= nudge.x;
						velocity.z -= nudge.z;
						rival.velocity.x += nudge.x;
						rival.velocity.z += nudge.z;
						Vector3D rivalPush = new Vector3D(rivalDir.x * rival.speed / FIXED_ONE, 0,
								rivalDir.z * rival.speed / FIXED_ONE);
						Vector3D relative;
						int relativeSq = (relative = new Vector3D(scaledFwd.x - rivalPush.x, 0,
								scaledFwd.z - rivalPush.z)).x * relative.x + relative.z * relative.z;
						int dotFwd = fwd.x * rivalDir.x + fwd.z * rivalDir.z;
						// Bumper contacts count toward MAX_WALL_HITS, and reaching it forces a
						// crash.
						if ((hit & FLAG_BUMPER) != 0)
						{
							wallHits++;
							bumped = 1;
							if (wallHits >= MAX_WALL_HITS) hit |= FLAG_FORCED_CRASH;
						}
						// Crash when the heading dot is negative and the squared relative heading
						// speed exceeds 10000, that is over 100 units, or when forced.
						if (dotFwd < 0 && relativeSq > 10000 || (hit & FLAG_FORCED_CRASH) != 0)
						{
							flags |= FLAG_CRASHED;
							flags |= FLAG_HIT;
							if (soundCooldown == 0)
							{
								GameScreen.playSound(2, 1);
								soundCooldown = 20;
							}
							addDriveDelta(3);
							bounceVector.x = rival.position.x - position.x;
							bounceVector.z = rival.position.z - position.z;
							bounceFrames = bumpFrames;
							stunTimer = 50;
							bounceSpin = 0;
						}
						else
						{
							flags |= FLAG_HIT;
							if (soundCooldown == 0)
							{
								GameScreen.playSound(2, 1);
								soundCooldown = 20;
							}
							// Side hits set steering to half lock (2048) and turn yaw by 16; a
							// right or left hit alone also sets the matching scrape flag.
							if ((hit & (HIT_RIGHT | HIT_LEFT)) == (HIT_RIGHT | HIT_LEFT))
							{
								steerAmount = 2048;
								rotation.y += 16;
								if (this.speed > minSpeed) spinTimer = SPIN_TIME;
							}
							else if ((hit & HIT_RIGHT) != 0)
							{
								steerAmount = 2048;
								rotation.y += 16;
								if (this.speed > minSpeed) spinTimer = SPIN_TIME;
								flags |= FLAG_SCRAPE_RIGHT;
							}
							else if ((hit & HIT_LEFT) != 0)
							{
								steerAmount = -2048;
								rotation.y -= 16;
								if (this.speed > minSpeed) spinTimer = -SPIN_TIME;
								flags |= FLAG_SCRAPE_LEFT;
							}
							// Front hit while moving forward: factor falls as dotFwd grows when
							// the headings agree and is FIXED_ONE otherwise, so the cap sits speed
							// minus factor × velocity length below current speed; progress drops
							// scaleFixed(128) per pass. A hit on the rival's rear caps at the
							// rival's speed.
							if ((hit & HIT_FRONT) != 0 && (flags & FLAG_REVERSING) == 0)
							{
								int factor;
								if (dotFwd > 0)
									factor = FIXED_ONE - dotFwd / FIXED_ONE;
								else
									factor = FIXED_ONE;
								int limit = this.speed - factor
										* (int) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) / FIXED_ONE;
								if ((hit & CONTACT_REAR) != 0) limit = rival.speed;
								if (limit < this.speed)
								{
									while (this.speed > limit && gear >= 1)
									{
										gearProgress -= GameScreen.scaleFixed(128);
										if (gearProgress < 0)
										{
											gear--;
											if (gear < 1)
											{
												gear = 1;
												shiftTimer = 0;
												this.speed = 0;
												gearProgress = 0;
												break;
											}
											gearProgress = gearTable[gear][1];
										}
										this.speed = gearTable[gear - 1][0]
												+ gearProgress
														* (gearTable[gear][0] - gearTable[gear - 1][0])
														/ gearTable[gear][1];
									}
								}
							}
							// Hit from behind by the rival's front: if this car is slower it gains
							// scaleFixed(256) progress and the rival is slowed to this car's
							// speed.
							if ((hit & HIT_REAR) != 0 && (hit & CONTACT_FRONT) != 0
									&& (flags & FLAG_REVERSING) == 0)
							{
								if (this.speed < rival.speed)
									gearProgress += GameScreen.scaleFixed(256);
								if (this.speed < rival.speed) rival.speed = this.speed;
							}
							int reverseLimit;
							// Rear hit while reversing moves the negative speed toward zero,
							// stopping the car if progress runs out.
							if ((hit & HIT_REAR) != 0 && (flags & FLAG_REVERSING) != 0
									&& (reverseLimit = this.speed
											+ (int) Math.sqrt(velocity.x * velocity.x
													+ velocity.z * velocity.z)) > this.speed)
							{
								while (this.speed < reverseLimit)
								{
									gearProgress -= GameScreen.scaleFixed(256);
									if (gearProgress < 0)
									{
										gearProgress = 0;
										this.speed = 0;
										break;
									}
									this.speed = -(gearTable[gear - 1][0]
											+ gearProgress
													* (gearTable[gear][0] - gearTable[gear - 1][0])
													/ gearTable[gear][1]);
								}
							}
						}
					}
					// Appends a letter per hit face to RaceScreen.debugText, which is cleared only
					// when a hit is found.
					if ((hit & HIT_LEFT) != 0)
						RaceScreen.debugText = new StringBuffer().append(RaceScreen.debugText).append("L,").toString();
					if ((hit & HIT_RIGHT) != 0)
						RaceScreen.debugText = new StringBuffer().append(RaceScreen.debugText).append("R,").toString();
					if ((hit & HIT_FRONT) != 0)
						RaceScreen.debugText = new StringBuffer().append(RaceScreen.debugText).append("F,").toString();
					if ((hit & HIT_REAR) != 0)
						RaceScreen.debugText = new StringBuffer().append(RaceScreen.debugText).append("B,").toString();
				}
			}
			// Any call without a bumper contact zeroes wallHits, so MAX_WALL_HITS needs bumps on
			// consecutive calls.
			if (bumped == 0) wallHits = 0;
		}
	}
	
	/**
	 * Checks the first count traffic cars, only those flagged nearby and within two segment
	 * indices of this car.
	 */
	private void collideWithTraffic(Kart[] traffic, int count)
	{
		for (int idx = 0; idx < count; idx++)
		{
			Kart car = traffic[idx];
			if (car.nearby
					&& Math.abs(car.segment - segmentIndex) <= 2)
			{
				collideWithCar(car);
			}
		}
	}
	
	/**
	 * Ages are seeded 0..count-1 so particles start staggered; smoke and dust share the effects
	 * texture.
	 */
	private void initParticles()
	{
		smokeParticles = new int[SMOKE_COUNT][4];
		for (int idx = 0; idx < SMOKE_COUNT; idx++)
		{
			smokeParticles[idx] = new int[4];
			smokeParticles[idx][0] = idx;
		}
		smokeLevel = 0;
		dustParticles = new int[DUST_COUNT][4];
		for (int idx = 0; idx < DUST_COUNT; idx++)
		{
			dustParticles[idx] = new int[4];
			dustParticles[idx][0] = idx;
		}
		try
		{
			smokeTexture = RaceScreen.fxTexture;
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}
	
	/**
	 * Smoke builds by one per frame up to 6 when slipping hard above minSpeed or pulling away
	 * under 60% of gear 1's end speed, and not crashed or reversing; otherwise it fades by 3 and
	 * reseeds once gone. While any shows, every particle gets new jitter and ages with
	 * wrap-around.
	 */
	public final void updateSmoke()
	{
		if (((speed > minSpeed && (flags & FLAG_HIGH_SLIP) != 0)
				|| (speed < gearTable[1][0] * 6 / 10
						&& (flags & FLAG_ACCEL) != 0))
				&& (flags & FLAG_CRASHED) == 0
				&& (flags & FLAG_REVERSING) == 0)
		{
			smokeLevel++;
			if (smokeLevel > SMOKE_COUNT) smokeLevel = SMOKE_COUNT;
		}
		else
		{
			smokeLevel -= 3;
			if (smokeLevel < 0) smokeLevel = 0;
			if (smokeLevel == 0)
			{
				for (int idx = 0; idx < SMOKE_COUNT; idx++)
				{
					smokeParticles[idx][0] = idx;
					smokeParticles[idx][1] = rng.nextInt(10);
					smokeParticles[idx][2] = rng.nextInt(10);
					smokeParticles[idx][3] = rng.nextInt(10);
				}
			}
		}
		if (smokeLevel > 0)
		{
			for (int idx = 0; idx < SMOKE_COUNT; idx++)
			{
				smokeParticles[idx][1] = rng.nextInt(10);
				smokeParticles[idx][2] = rng.nextInt(10);
				smokeParticles[idx][3] = rng.nextInt(10);
				smokeParticles[idx][0]++;
				if (smokeParticles[idx][0] >= SMOKE_COUNT)
					smokeParticles[idx][0] = 0;
			}
		}
	}
	
	/**
	 * Draws the newest smokeLevel particles as two points each, behind the car by (rearLength + 8
	 * × age) × 80 / 128 units and half of halfWidth to each side; rearLength 144 at age 0 gives 90
	 * units back. Shade is 15 minus age.
	 */
	public final void drawSmoke(PrimitiveBuffer buffer)
	{
		if (smokeLevel <= 0) return;
		Vector3D pos = position;
		Vector3D fwd = forward;
		Vector3D right = new Vector3D(fwd.z, fwd.y, -fwd.x);
		buffer.effect.setTransparency(true);
		buffer.setTexture(smokeTexture);
		buffer.begin(83886080, 12368);
		for (int idx = SMOKE_COUNT
				- smokeLevel; idx < SMOKE_COUNT; idx++)
		{
			int shade = 15 - smokeParticles[idx][0];
			buffer.addVertex(
					pos.x - fwd.x
							* (rearLength + 8 * smokeParticles[idx][0])
							* 80 / 524288
							+ right.x * halfWidth / 8192
							+ smokeParticles[idx][1],
					pos.y + smokeParticles[idx][2],
					pos.z - fwd.z
							* (rearLength + 8 * smokeParticles[idx][0])
							* 80 / 524288
							+ right.z * halfWidth / 8192
							+ smokeParticles[idx][3]);
			buffer.addUvs(shade * 2, shade * 2, 0, 32, 0, 63, 31,
					0);
			buffer.addVertex(
					pos.x - fwd.x
							* (rearLength + 8 * smokeParticles[idx][0])
							* 80 / 524288
							- right.x * halfWidth / 8192
							+ smokeParticles[idx][1],
					pos.y + smokeParticles[idx][2],
					pos.z - fwd.z
							* (rearLength + 8 * smokeParticles[idx][0])
							* 80 / 524288
							- right.z * halfWidth / 8192
							+ smokeParticles[idx][3]);
			buffer.addUvs(shade * 2, shade * 2, 0, 32, 0, 63, 31,
					0);
		}
		buffer.render();
		buffer.effect.setTransparency(false);
	}
	
	/**
	 * Dust builds by 2 per frame up to 12 while a turbo runs, otherwise fades by 3 and reseeds
	 * with jitter -7..6 once gone.
	 */
	public final void updateDust()
	{
		if (turboTimer != 0)
		{
			dustLevel += 2;
			if (dustLevel > DUST_COUNT) dustLevel = DUST_COUNT;
		}
		else
		{
			dustLevel -= 3;
			if (dustLevel < 0) dustLevel = 0;
			if (dustLevel == 0)
			{
				for (int idx = 0; idx < DUST_COUNT; idx++)
				{
					dustParticles[idx][0] = idx;
					dustParticles[idx][1] = -7 + rng.nextInt(14);
					dustParticles[idx][2] = -7 + rng.nextInt(14);
					dustParticles[idx][3] = -7 + rng.nextInt(14);
				}
			}
		}
		if (dustLevel > 0)
		{
			for (int idx = 0; idx < DUST_COUNT; idx++)
			{
				dustParticles[idx][1] = -7 + rng.nextInt(14);
				dustParticles[idx][2] = -7 + rng.nextInt(14);
				dustParticles[idx][3] = -7 + rng.nextInt(14);
				dustParticles[idx][0]++;
				if (dustParticles[idx][0] >= DUST_COUNT)
					dustParticles[idx][0] = 0;
			}
		}
	}
	
	/**
	 * Same placement as smoke, but each particle rises by its age and is shaded age / 2 + 10.
	 */
	public final void drawDust(PrimitiveBuffer buffer)
	{
		if (dustLevel <= 0) return;
		Vector3D pos = position;
		Vector3D fwd = forward;
		Vector3D right = new Vector3D(fwd.z, fwd.y, -fwd.x);
		buffer.effect.setTransparency(true);
		buffer.setTexture(smokeTexture);
		buffer.begin(83886080, 12368);
		for (int idx = DUST_COUNT
				- dustLevel; idx < DUST_COUNT; idx++)
		{
			int shade = dustParticles[idx][0] * 50 / 100 + 10;
			buffer.addVertex(
					pos.x - fwd.x
							* (rearLength + 8 * dustParticles[idx][0])
							* 80 / 524288
							+ right.x * halfWidth / 8192
							+ dustParticles[idx][1],
					pos.y + dustParticles[idx][0] + dustParticles[idx][2],
					pos.z - fwd.z
							* (rearLength + 8 * dustParticles[idx][0])
							* 80 / 524288
							+ right.z * halfWidth / 8192
							+ dustParticles[idx][3]);
			buffer.addUvs(shade * 2, shade * 2, 0, 0, 0, 31, 31,
					0);
			buffer.addVertex(
					pos.x - fwd.x
							* (rearLength + 8 * dustParticles[idx][0])
							* 80 / 524288
							- right.x * halfWidth / 8192
							+ dustParticles[idx][1],
					pos.y + dustParticles[idx][0] + dustParticles[idx][2],
					pos.z - fwd.z
							* (rearLength + 8 * dustParticles[idx][0])
							* 80 / 524288
							- right.z * halfWidth / 8192
							+ dustParticles[idx][3]);
			buffer.addUvs(shade * 2, shade * 2, 0, 0, 0, 31, 31,
					0);
		}
		buffer.render();
		buffer.effect.setTransparency(false);
	}
	
	/**
	 * isSliding follows braking or the handbrake; isVisible is true in orbit mode or for modes
	 * above Camera.MODE_COUNT.
	 */
	public final void updateRenderFlags(Camera camera)
	{
		if ((flags & FLAG_BRAKING) == 0
				&& (flags & FLAG_HANDBRAKE) == 0)
			isSliding = false;
		else
			isSliding = true;
		if (camera.mode != Camera.MODE_ORBIT
				&& camera.mode <= Camera.MODE_COUNT)
		{
			isVisible = false;
			return;
		}
		isVisible = true;
	}
	
	/**
	 * Adds a DRIVE_DELTAS entry and clamps to 0..2048; 2040 plus a wall crash's 768 stays at 2048.
	 */
	final void addDriveDelta(int index)
	{
		boost += DRIVE_DELTAS[index];
		if (boost < 0) boost = 0;
		if (boost > 2048) boost = 2048;
	}
	
	/**
	 * Ease-out on a 0..4096 fraction, t + (t - (t² / 4096 + t) / 2): 0 → 0, 2048 → 2560, 4096 →
	 * 4096.
	 */
	final int easeSlip(int t)
	{
		return t + (t - ((t * t >> 12) + t >> 1));
	}
	
	/**
	 * S-curve on 0..4096: below half it is ((2t)² / 4096 + 2t) / 4, so 1024 → 768; above half it
	 * maps easeSlip into the upper half, so 4096 → 4096; both branches give 2048 at t 2048.
	 */
	final int easeRotation(int t)
	{
		int result;
		if (t >= 2048)
		{
			int u = (t - 2048) * 2;
			result = 2048 + (u + (u - ((u * u >> 12) + u >> 1))
					>> 1);
		}
		else
		{
			int u;
			result = ((u = t * 2) * u >> 12) + u >> 2;
		}
		return result;
	}
	
	/**
	 * Fixed-point square, e.g. 2048 (one half) gives 1024 (one quarter).
	 */
	final int fixedSquare(int t)
	{
		return t * t >> 12;
	}
}
