/*
 * Drives cars through RaceRig one 62 ms frame at a time, with rig.frame taking steering, throttle
 * and reverse, and rig.steer() giving the steering used to follow the track. The tests check laps,
 * gears, top speed, drifting, braking, reversing, walls, kerbs, jumps and traffic lanes. Expected
 * values are worked out from the track points in rig.tp. Each test builds fresh rigs. Printed
 * summaries turn frames into milliseconds and speeds into km/h with the game's own factors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The tracks and cars driven through CarPhysics, TrafficManager and Kart as the race joins them. */
@RunWith(InEmulator.class)
public class DrivingTest {

    /**
     * Fifteen runs, three tracks by five cars, each given 3000 frames (about 186 s) for two laps
     * at full throttle.
     */
    @Test
    public void everyCarComesRoundEveryTrackAtFullThrottleAndItsLapsAreCounted() {
        for (int t = 1; t <= 3; t++) {
            for (int c = 0; c < 5; c++) {
                RaceRig rig = new RaceRig(t, c);
                int[] lapEnd = new int[3];
                int top = 0;
                while (rig.car.laps < 2 && rig.frames < 3000) {
                    int laps = rig.car.laps;
                    rig.frame(rig.steer(), 1, false);
                    // A lap must end exactly on segment 0. lapEnd[k] keeps the frame at which lap
                    // k finished, so lapEnd[2] - lapEnd[1] is the second lap in frames.
                    if (rig.car.laps != laps) {
                        assertEquals(0, rig.car.segmentIndex);
                        lapEnd[rig.car.laps] = rig.frames;
                    }
                    top = Math.max(top, rig.car.speed);
                }
                System.out.println("track " + t + " " + CarShowcase.carNames[c] + ": laps of " + lapEnd[1] * 62
                        + " and " + (lapEnd[2] - lapEnd[1]) * 62 + " ms, top " + top * 36000 / 50000 + " km/h");
                assertEquals(2, rig.car.laps);
                // no faster than the car's top speed all the way round
                assertTrue(lapEnd[2] - lapEnd[1] >= rig.course.segmentCount * 890 / rig.car.topSpeed);
            }
        }
    }

    /**
     * For each car on track 1: a lap at full throttle, then braking with the wheel turned, letting
     * the wheel go, braking to a stop and reversing.
     */
    @Test
    public void everyCarShiftsUpToItsShowroomTopSpeedThenDriftsBrakesAndReverses() {
        for (int c = 0; c < 5; c++) {
            RaceRig rig = new RaceRig(1, c);
            CarPhysics car = rig.car;
            int gear = 1, top = 0;
            while (car.laps < 1) {
                rig.frame(rig.steer(), 1, false);
                // Gears may only rise, one at a time, and must end at topGear.
                if (car.gear != gear) {
                    assertEquals(gear + 1, car.gear);
                    gear = car.gear;
                }
                top = Math.max(top, car.speed);
            }
            assertEquals(car.topGear, gear);
            // The peak speed in km/h must be within 2 of carStats[c][2].
            assertEquals(CarShowcase.carStats[c][2], top * 36000 / 50000, 2);
            // braking with the wheel turned slides the car sideways
            int rotation = CarPhysics.rotation.y;
            // Six frames of steer 1 with throttle -1.
            for (int i = 0; i < 6; i++)
                rig.frame(1, -1, false);
            assertTrue(CarPhysics.rotation.y > rotation);
            assertTrue((car.flags & CarPhysics.FLAG_DRIFT) != 0 && CarPhysics.lateralSpeed > 0);
            // the wheel let go comes back gradually
            int steering = CarPhysics.steerAmount;
            rig.frame(0, -1, false);
            assertTrue(CarPhysics.steerAmount > 0 && CarPhysics.steerAmount < steering);
            int braking = rig.frames;
            // Braking with the usual steering for up to 60 frames (about 3.7 s) must bring the
            // speed exactly to 0.
            while (car.speed > 0 && rig.frames < braking + 60)
                rig.frame(rig.steer(), -1, false);
            System.out.println(CarShowcase.carNames[c] + ": top " + top * 36000 / 50000 + " km/h, stopped in " + (rig.frames - braking) * 62 + " ms");
            assertEquals(0, car.speed);
            Vector3D stop = new Vector3D(car.position);
            // Ten reverse frames. The move from the stop, dotted with the forward vector, must be
            // negative, i.e. backwards.
            for (int i = 0; i < 10; i++)
                rig.frame(0, 0, true);
            assertTrue(car.speed < 0);
            assertTrue((car.position.x - stop.x) * car.forward.x + (car.position.z - stop.z) * car.forward.z < 0);
        }
    }

    @Test
    public void aWallStopsTheCarAndPutsItBackWhileAKerbSlowsIt() {
        // Track 1, car 0, with 50 straight frames to gather speed first.
        RaceRig rig = new RaceRig(1, 0);
        CarPhysics car = rig.car;
        for (int i = 0; i < 50; i++)
            rig.frame(0, 1, false);
        // the wall (p1 of row 2) and the kerb (p1 of row 0) on side n
        int wall = rig.side(0, new Vector3D(rig.tp[27], 0, rig.tp[29]));
        // The kerb's value, later the bound the car must come back within.
        int road = rig.side(0, new Vector3D(rig.tp[3], 0, rig.tp[5]));
        int crash = 0, speed = car.speed;
        // steering at the wall and on into it
        while (crash == 0 || rig.frames < crash + 10) {
            rig.frame(-1, 1, false);
            assertTrue(rig.side(car.segmentIndex, car.position) < wall);
            if (crash == 0 && car.stateMode == CarPhysics.STATE_CRASH)
                crash = rig.frames;
        }
        System.out.println("wall at " + wall + ": " + speed + " before, " + car.speed + " after");
        assertTrue(car.speed < speed);
        for (int i = 0; i < 40; i++)
            rig.frame(rig.steer(), 1, false);
        assertTrue(Math.abs(rig.side(car.segmentIndex, car.position)) < road);

        // a car set off along the kerb on side n gathers less speed than one on the centre line
        RaceRig kerb = new RaceRig(1, 0);
        // The kerb car starts at the mid-point of row 0 of segment 0 (p1 and p2 at 3..8), at p1's
        // height.
        kerb.car.position.set((rig.tp[3] + rig.tp[6]) / 2, rig.tp[4], (rig.tp[5] + rig.tp[8]) / 2);
        RaceRig centre = new RaceRig(1, 0);
        for (int i = 0; i < 60; i++) {
            kerb.frame(0, 1, false);
            centre.frame(0, 1, false);
            // Both cars stay in STATE_BOOST throughout, so the gap in speed comes from the ground,
            // not a crash.
            assertEquals(CarPhysics.STATE_BOOST, kerb.car.stateMode);
        }
        // The kerb car must end under 90% of the centre car's speed.
        assertTrue(kerb.car.speed < centre.car.speed * 9 / 10);
    }

    @Test
    public void aCornerInsideTheCarIsReportedOnTheSideItCameIn() {
        CarPhysics car = new CarPhysics();
        Vector3D fwd = new Vector3D(0, 0, 4096), side = new Vector3D(4096, 0, 0), out = new Vector3D();
        int[] extents = {100, 100, 40};
        // nearer a side face than the front or rear: left or right by the sideways coordinate
        assertEquals(CarPhysics.HIT_LEFT, car.testCorner(fwd, side, extents, new Vector3D(-35, 0, 60), out));
        assertEquals(CarPhysics.HIT_RIGHT, car.testCorner(fwd, side, extents, new Vector3D(35, 0, -60), out));
        // (0, 0, 90) lies straight ahead with no sideways part and is reported as the front.
        assertEquals(CarPhysics.HIT_FRONT, car.testCorner(fwd, side, extents, new Vector3D(0, 0, 90), out));
    }

    @Test
    public void theCarRidesTheHillAndJumpsOffItsCrest() {
        RaceRig rig = new RaceRig(3, 0);
        CarPhysics car = rig.car;
        int[] tp = rig.tp;
        // top is the highest p1 on any segment's centre line, high the car's greatest height over
        // the road, and jumps the count of frames on which the jump flag turns on.
        int high = 0, top = 0, jumps = 0;
        for (int i = 0; i < tp.length; i += 72)
            top = Math.max(top, tp[i + 16]);
        while (car.laps < 2) {
            // The flag from before the frame, so only jumps that begin in it are counted.
            boolean jumping = (car.flags & CarPhysics.FLAG_JUMPING) != 0;
            rig.frame(rig.steer(), 1, false);
            // the centre line's height where the car is: from B (p2 of row 1) towards F (p1)
            int b = car.segmentIndex * 72 + 12;
            int dx = tp[b + 3] - tp[b + 6], dz = tp[b + 5] - tp[b + 8];
            int along = dx * (car.position.x - tp[b + 6]) + dz * (car.position.z - tp[b + 8]);
            // The same clamped interpolation as Course.groundHeightAt: along is held between 0 and
            // the squared length before it scales the height difference.
            int ground = tp[b + 7] + (tp[b + 4] - tp[b + 7]) * Math.max(0, Math.min(along, dx * dx + dz * dz)) / (dx * dx + dz * dz);
            // On the ground the car must be within 1 of the road; a frame in the air is only
            // counted.
            if ((car.flags & CarPhysics.FLAG_JUMPING) == 0)
                assertEquals(ground, car.position.y, 1);
            else if (!jumping)
                jumps++;
            high = Math.max(high, car.position.y - ground);
        }
        assertTrue(top > 0 && jumps > 0 && high > 20);
        System.out.println("hill " + top + " high, jumps " + jumps + ", " + high + " units over the road at most");
    }

    @Test
    public void trafficSpawnsInItsZonesAndDrivesItsLanesBothWays() {
        for (int t = 1; t <= 3; t++) {
            // Each track is driven for one lap with traffic.
            RaceRig rig = new RaceRig(t, 0).withTraffic(true, 0, 1);
            Kart[] pool = rig.traffic.pool;
            int n = rig.course.segmentCount;
            int half = rig.side(0, new Vector3D(rig.tp[3], 0, rig.tp[5]));
            // last[i] holds the kart's segment plus 1, so 0 means not seen since it spawned.
            // driven[i] holds the segments it has covered in its own direction.
            int[] last = new int[pool.length];
            int[] driven = new int[pool.length];
            int[] ways = new int[3];
            int total = 0;
            while (rig.car.laps < 1) {
                rig.frame(rig.steer(), 1, false);
                for (int i = 0; i < pool.length; i++) {
                    Kart k = pool[i];
                    if (!k.active) {
                        // An inactive kart resets its entries, so its next appearance is checked
                        // as a new spawn.
                        last[i] = driven[i] = 0;
                        continue;
                    }
                    if (last[i] == 0) {
                        // spawned this frame: lanes 0 and 1 go along the track, 2 and 3 the other way
                        assertTrue(inZone(rig.trackData, k.segment));
                        assertEquals(k.lane < 2 ? 1 : -1, k.direction);
                        // ways is indexed by direction + 1: entry 0 counts karts against the
                        // track, entry 2 karts along it.
                        ways[k.direction + 1]++;
                        // drawn at its own size: the model's forward axis is unit length as its others
                        AffineTrans m = k.buildTransform();
                        // The third column (m02, m12, m22) must have a length of 4096, within 8.
                        assertEquals(4096, Math.sqrt((double) m.m02 * m.m02 + (double) m.m12 * m.m12 + (double) m.m22 * m.m22), 8);
                    } else if (k.segment != last[i] - 1) {
                        // a segment at a time, its own way (on the outside of a bend it may step back once)
                        int step = (k.segment - last[i] + 1 + n) % n;
                        step = step == n - 1 ? -1 : step;
                        assertEquals(1, Math.abs(step));
                        driven[i] += step * k.direction;
                        // Counted in its own direction, a kart may never end up behind where it
                        // spawned.
                        assertTrue(driven[i] >= 0);
                        total += step * k.direction;
                    }
                    // eight segments into a straight its lane: 45 or 90% of the half-width, lanes 0 and 1 on side n, 2 and 3 on -n
                    int lane = half * Kart.lanePositions[k.lane] / 100 * (k.lane < 2 ? 1 : -1);
                    int bend = 0;
                    // Sums the turn from 8 segments behind to 1 ahead. The lane is checked, to
                    // within a tenth of the half-width, only when that sum is under 10.
                    for (int j = -8; j < 2; j++)
                        bend += Math.abs(rig.course.getCurve((k.segment + j + n) % n));
                    if (bend < 10)
                        assertEquals(lane, rig.side(k.segment, k.position), half / 10);
                    last[i] = k.segment + 1;
                }
            }
            System.out.println("track " + t + " traffic: " + ways[2] + " along, " + ways[0] + " against, " + total + " segments driven");
            // Each track must see karts both ways and more than 20 segments driven in all.
            assertTrue(ways[0] > 0 && ways[2] > 0 && total > 20);
        }
    }

    /**
     * Whether segment lies in any zone, both ends included.
     */
    private static boolean inZone(TrackData data, int segment) {
        for (int i = 0; i < data.zoneCount; i++)
            if (segment >= data.zones[i][0] && segment <= data.zones[i][1])
                return true;
        return false;
    }
}
