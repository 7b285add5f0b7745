import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The race as RaceScreen joins it, for the tests: TrackData, Course, the player's CarPhysics placed
 * on segment 0, and at will a TrafficManager with its traffic and opponents, all moved frame by frame.
 */
final class RaceRig {
    final TrackData trackData;
    final Course course;
    final int[] tp;
    final CarPhysics car = new CarPhysics();
    final int carIndex;
    TrafficManager traffic;
    int frames;

    RaceRig(int track, int carIndex) {
        this.carIndex = carIndex;
        trackData = new TrackData(track);
        course = new Course();
        tp = course.trackPoints;
        // the middle of segment 0's centre line, facing along it (forward = (-cos y, sin y))
        car.placeCar(course, CarShowcase.carNames[carIndex],
                new Vector3D((tp[15] + tp[18]) / 2, tp[16], (tp[17] + tp[20]) / 2),
                new Vector3D(0, (course.zCoords[0] + 512) & 2047, 0));
    }

    RaceRig withTraffic(boolean doTraffic, int opponents, int laps) {
        int c = carIndex;
        Car model = new Car(CarShowcase.carNames[c], "no driver", CarShowcase.carParams[c], true, CarShowcase.carBounds[c]);
        traffic = new TrafficManager(course, car, trackData, model, doTraffic, opponents, laps, false);
        return this;
    }

    int side(int s, Vector3D p) {
        return side(tp, s, p);
    }

    /** The offset of p from the centre line (p1-p2 of row 1) of segment s, positive on side n. */
    static int side(int[] tp, int s, Vector3D p) {
        // Each segment takes 72 ints, and its row 1 starts 12 in. p1 is at b+3..b+5 and p2 at
        // b+6..b+8, as x, y, z, so segment 0's p1 x is tp[15].
        int b = s * 72 + 12;
        int dx = tp[b + 3] - tp[b + 6], dz = tp[b + 5] - tp[b + 8];
        // The cross product of the line p1−p2 with p−p2, divided by the line's length, gives a
        // distance in the track's units.
        return (dx * (p.z - tp[b + 8]) - dz * (p.x - tp[b + 6])) / (int) Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A driver steering towards the centre line: it wants the segment's heading (rotation.y =
     * zCoords + 512) turned by 6/100 of its offset, and turns the wheel (steerAmount) to 64 times the
     * error: it presses the key that turns that way (steer > 0 turns rotation.y up, towards -n) and
     * lets go when the wheel is near enough, as it comes back by itself.
     */
    int steer() {
        return steer(course, car);
    }

    static int steer(Course course, CarPhysics car) {
        int corr = Math.max(-80, Math.min(80, side(course.trackPoints, car.segmentIndex, car.position) * 6 / 100));
        int err = (course.zCoords[car.segmentIndex] + 512 + corr - CarPhysics.rotation.y) & 2047;
        // err wraps into 0..2047, and from 1024 up it is taken as negative, the shorter way round.
        // For example, err 2000 becomes −48, which gives a wheel of −3072.
        int want = Math.max(-4096, Math.min(4096, (err < 1024 ? err : err - 2048) * 64));
        // A dead band of ±400 lets the key go before the wheel overshoots.
        return CarPhysics.steerAmount < want - 400 ? 1 : CarPhysics.steerAmount > want + 400 ? -1 : 0;
    }

    /** One frame as the race runs it: the player, then the traffic, then the opponents. */
    void frame(int steer, int throttle, boolean reverse) {
        // The traffic pool goes to the player's update only while traffic is enabled; otherwise
        // its count is 0.
        Kart[] pool = traffic != null && traffic.enabled ? traffic.pool : null;
        Kart[] rivals = traffic != null ? traffic.opponents : null;
        car.update(steer, throttle, false, 0, reverse, rivals, pool, pool == null ? 0 : pool.length);
        if (traffic != null) {
            traffic.update();
            for (int i = 0; rivals != null && i < rivals.length; i++) {
                rivals[i].adjustSpeed(true);
                rivals[i].computeVelocity();
                rivals[i].update();
            }
        }
        // 62 per frame, so after 100 frames raceTime is 6200.
        RaceScreen.raceTime = ++frames * 62;
    }
}
