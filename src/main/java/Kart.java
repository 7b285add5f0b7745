/*
 * Drives one computer-controlled kart along a shared Course in the X/Z plane by steering it toward
 * a point in its lane one segment ahead. setup fills the static track, race and scratch state that
 * every kart reads, so it must run before spawn, and setModel copies the car's collision sizes.
 * Speed from adjustSpeed becomes velocity in computeVelocity. update then moves the kart by that
 * velocity, re-finds its segment, sets its height, re-aims forward and counts laps. Each segment
 * is a block of 72 ints in track.trackPoints, read as X/Y/Z triples. All karts share the static
 * scratch vectors, and each method sets them before reading them.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

final class Kart {

    /**
     * X and Z advance by velocity in update; Y is recomputed from the track by snapToTrackHeight.
     */
    public Vector3D position;
    /**
     * Heading, copied from trackEdge whenever the kart steers; buildTransform rescales it to unit
     * length (4096).
     */
    public Vector3D forward;
    /**
     * Displacement per update, in X/Z only; Y stays 0.
     */
    public Vector3D velocity;
    /**
     * Lane point the kart steers at, written by moveAlongTrack.
     */
    public Vector3D targetPoint;
    /**
     * After moveAlongTrack, X/Z run from the kart to targetPoint and Y holds a height difference
     * across the segment.
     */
    public Vector3D trackEdge;
    public AffineTrans transform;
    public Car model;
    /**
     * Result of checkNearby; it also decides whether snapToTrackHeight clamps to the ground
     * height.
     */
    public boolean nearby;
    public boolean active;
    /**
     * While set, adjustSpeed aims for 0, and checkNearby cannot switch nearby back on once it is
     * false.
     */
    public boolean shielded = false;
    public boolean stopped = false;
    public int frontLength;
    public int rearLength;
    public int halfWidth;
    public int speed;
    public int segment;
    public int lane;
    /**
     * Positive forces a re-steer on every update; negative counts up to 0 as a lane-change
     * cooldown.
     */
    public int timer;
    /**
     * Bits: 0x01 lane-based direction, 0x02 race direction, 0x04/0x08 lane changes on the player's
     * segment, 0x10 lap counting.
     */
    public int flags;
    /**
     * +1 or -1: the order in which segments are driven.
     */
    public int direction;
    public int finishTime;
    /**
     * segment + lapCount * segmentCount, compared with the player's progress in adjustSpeed.
     */
    public int lapPosition;
    public int lapCount;
    public int rank = 0;
    public static Course track;
    public static CarPhysics race = null;
    public static int segmentCount;
    public static int lapsTotal;
    /**
     * -1 when setup got reverse, else +1; multiplies segment steps in the lap and lane-change
     * tests.
     */
    public static int dirSign;
    // per lane: how far across its half of the road, in percent
    public static int[] lanePositions = {45, 90, 90, 45};
    public static Vector3D probeFar;
    public static Vector3D probeMid;
    public static Vector3D probeNear;
    public static Vector3D scratch;
    public static Vector3D tangent;
    public static Vector3D segmentStart;
    public static Vector3D up;
    /**
     * Lane lookup for changeLane: entries 0–3 are the new lane when moving left, 4–7 when moving
     * right.
     */
    private int[] laneChange;
    /**
     * Copies of the two positions that are handed to withinDrawRange instead of the live vectors.
     */
    Vector3D kartPos;
    Vector3D playerPos;
    /**
     * Bounds for adjust: ±12 while racing, down to -40 while the start is pending.
     */
    static int adjustMin          = -12;
    static int adjustNeutral      =   0;
    static int adjustMax          =  12;
    static int adjustBrake        = -40;
    /**
     * Added to every kart's target speed in adjustSpeed.
     */
    static int speedBias          =   0;
    static int opponentCruise     = 120;
    static int opponentStartSpeed =  60;
    static int opponentCruiseStep =  10;
    static int cruisePercent      =  40;
    static int startPercent       =  15;
    static int cruiseStepPercent  =   2;
    // km/h
    int cruiseSpeed;
    /**
     * Band chosen by adjustSpeed: 4 means level with the player, 5–6 are used when rank is below
     * race.place, and 1–3 otherwise.
     */
    public int zone;
    // the speed offset, kept from frame to frame within its limits
    int adjust;
    /**
     * Absolute gap in segments between the player's progress and lapPosition; once nonzero it is
     * capped at 6.
     */
    public int offsetError;

    // Sets the shared track and race state; call before spawning karts.
    public static final void setup(final Course track, final CarPhysics race, final int laps, final boolean reverse) {
        // The fresh scratch vectors created below replace any from an earlier race.
        Kart.track = track;
        Kart.race = race;
        Kart.segmentCount = track.segmentCount;
        Kart.lapsTotal = laps;
        Kart.dirSign = reverse ? -1 : 1;
        Kart.probeFar = new Vector3D();
        Kart.probeMid = new Vector3D();
        Kart.probeNear = new Vector3D();
        Kart.scratch = new Vector3D();
        Kart.tangent = new Vector3D();
        Kart.segmentStart = new Vector3D();
        Kart.up = new Vector3D(0, 1, 0);
    }

    public Kart() {
        this.laneChange = new int[]{1, 1, 0, 2, 2, 0, 3, 3};
        this.kartPos = new Vector3D();
        this.playerPos = new Vector3D();
        this.cruiseSpeed = opponentCruise;
        this.position = new Vector3D(0, 0, 0);
        this.forward = new Vector3D(0, 0, 1);
        this.velocity = new Vector3D(0, 0, 0);
        this.transform = new AffineTrans();
        this.targetPoint = new Vector3D(0, 0, 0);
        this.trackEdge = new Vector3D(0, 0, 0);
    }

    public final void setModel(final Car car) {
        this.model = car;
        this.frontLength = car.collisionSize[0];
        this.rearLength = car.collisionSize[1];
        this.halfWidth = car.collisionSize[2];
    }

    // Places the kart on the track at startPosition (segment index plus laps * segmentCount)
    // and points it along the track.
    public final void spawn(final int rank, final int startPosition, final int lane, final int speed, final int cruiseSpeed, final int flags) {
        // Example: with 40 segments, startPosition 85 gives segment 5 and, when flag 0x10 is set,
        // lapCount 2.
        this.segment = startPosition % segmentCount;
        this.lane = lane;
        this.speed = speed;
        this.timer = 0;
        this.cruiseSpeed = cruiseSpeed;
        this.rank = rank;
        this.flags = flags;
        // In lane mode, lanes 2 and 3 drive against segment order. If neither bit is set,
        // direction keeps its previous value.
        if ((this.flags & 0x01) != 0) {
            this.direction = (this.lane > 1) ? -1 : 1;
        } else if ((this.flags & 0x02) != 0) {
            this.direction = dirSign;
        }
        if ((flags & 0x10) != 0) {
            lapCount = startPosition / segmentCount;
            lapPosition = startPosition;
        }
        // Computes targetPoint for the current segment; the X/Z it writes to trackEdge are then
        // replaced below.
        this.moveAlongTrack(0);
        final int base = this.segment * 72;
        // Faces the kart along the difference between the segment's first and fourth triples,
        // flipped when it drives backwards.
        this.trackEdge.x = Kart.track.trackPoints[base] - Kart.track.trackPoints[base + 9];
        this.trackEdge.z = Kart.track.trackPoints[base + 2] - Kart.track.trackPoints[base + 9 + 2];
        if (this.direction < 0) {
            this.trackEdge.x = -this.trackEdge.x;
            this.trackEdge.z = -this.trackEdge.z;
        }
        this.position.set(this.targetPoint);
        this.forward.set(this.trackEdge);
        // Refreshes nearby so the first update already knows whether the kart is in range.
        this.checkNearby();
    }

    public final void computeVelocity() {
        Kart.scratch.set(this.forward);
        // unit() scales forward to length 4096, so multiplying by speed and shifting by 12 gives
        // speed units per update. Example: forward (4096,0,0) at speed 20 gives velocity x 20.
        Kart.scratch.unit();
        Kart.scratch.x *= this.speed;
        Kart.scratch.z *= this.speed;
        Kart.scratch.x >>= 12;
        Kart.scratch.z >>= 12;
        this.velocity.set(Kart.scratch.x, 0, Kart.scratch.z);
    }

    public final boolean update() {
        final int prevSegment = this.segment;
        this.position.x += this.velocity.x;
        this.position.z += this.velocity.z;
        this.findNearestSegment();
        this.snapToTrackHeight();
        // A segment change, or a positive timer, makes the kart steer again.
        this.crossCheckpoint(this.timer > 0 || prevSegment != this.segment);
        final boolean result = this.checkNearby();
        if ((this.flags & 0x10) != 0 && prevSegment != this.segment) {
            // This only matches a wrap-around. Example: 40 segments, forward: 39→0 gives (0-39)*1
            // = -39 = 1-40. Reversed: 0→39 gives 39*-1 = -39.
            if ((this.segment - prevSegment) * dirSign == 1 - segmentCount) {
                // finishTime is overwritten on every wrap from this lap count on.
                if (++lapCount >= lapsTotal) {
                    finishTime = RaceScreen.raceTime;
                }
            }
            lapPosition = this.segment + lapCount*segmentCount;
        }
        return result;
    }

    // Aims targetPoint at the lane point `steps` segments ahead in the driving direction
    // and sets trackEdge (X/Z) to point from the kart towards it.
    public final void moveAlongTrack(final int steps) {
        // Adding segmentCount keeps the index non-negative for a step of up to one lap back.
        // Example: 40 segments, segment 0, direction -1, steps 1 gives (0-1+40)%40 = 39.
        final int base = (this.segment + this.direction * steps + segmentCount) % segmentCount * 72;
        int laneBase;
        if (this.direction > 0) {
            segmentStart.set(Kart.track.trackPoints[base + 0], Kart.track.trackPoints[base + 1], Kart.track.trackPoints[base + 2]);
            trackEdge.y = Kart.track.trackPoints[base + 1] - Kart.track.trackPoints[base + 10];
            // Lanes 0–1 measure their offset from the first triples of the block, and lanes 2–3
            // from the block at offset 12, pointing the other way.
            if (this.lane < 2) {
                tangent.set(
                        Kart.track.trackPoints[base + 3] - Kart.track.trackPoints[base + 0],
                        Kart.track.trackPoints[base + 4] - Kart.track.trackPoints[base + 1],
                        Kart.track.trackPoints[base + 5] - Kart.track.trackPoints[base + 2]
                );
            } else {
                laneBase = base + 12;
                tangent.set(
                        Kart.track.trackPoints[laneBase + 0] - Kart.track.trackPoints[laneBase + 3],
                        Kart.track.trackPoints[laneBase + 1] - Kart.track.trackPoints[laneBase + 4],
                        Kart.track.trackPoints[laneBase + 2] - Kart.track.trackPoints[laneBase + 5]
                );
            }
        } else {
            segmentStart.set(Kart.track.trackPoints[base + 9], Kart.track.trackPoints[base + 10], Kart.track.trackPoints[base + 11]);
            trackEdge.y = Kart.track.trackPoints[base + 10] - Kart.track.trackPoints[base + 1];
            if (this.lane < 2) {
                tangent.set(
                        Kart.track.trackPoints[base + 6] - Kart.track.trackPoints[base + 9],
                        Kart.track.trackPoints[base + 7] - Kart.track.trackPoints[base + 10],
                        Kart.track.trackPoints[base + 8] - Kart.track.trackPoints[base + 11]
                );
            } else {
                laneBase = base + 12;
                tangent.set(
                        Kart.track.trackPoints[laneBase + 9] - Kart.track.trackPoints[laneBase + 6],
                        Kart.track.trackPoints[laneBase + 10] - Kart.track.trackPoints[laneBase + 7],
                        Kart.track.trackPoints[laneBase + 11] - Kart.track.trackPoints[laneBase + 8]
                );
            }
        }
        // Only X and Z are scaled to the lane's percentage. Example: lane 1 uses 90, so tangent.x
        // 200 becomes 180; Y is kept in full.
        final int c = lanePositions[lane];
        tangent.x = tangent.x * c / 100;
        tangent.z = tangent.z * c / 100;
        targetPoint.set(
                segmentStart.x + tangent.x,
                segmentStart.y + tangent.y,
                segmentStart.z + tangent.z
        );
        // Leaves trackEdge.y as set above, so only X/Z are relative to the kart.
        trackEdge.x = this.targetPoint.x - this.position.x;
        trackEdge.z = this.targetPoint.z - this.position.z;
    }

    public final void crossCheckpoint(final boolean moved) {
        // Steering resets timer, which also ends any lane-change cooldown.
        if (moved) {
            moveAlongTrack(1);
            forward.set(trackEdge);
            timer = 0;
        } else if (flags >= 0x04) {
            if (timer < 0) {
                timer++;
            } else if (segment == race.segmentIndex) {
                // This local shadows the static tangent. It is perpendicular to forward and up,
                // and the sign of side tells which side of the player the kart is on.
                final Vector3D tangent = Vector3D.outerProduct(forward, up);
                Kart.scratch.set(position.x - race.position.x, position.y - race.position.y, position.z - race.position.z);
                final int side = Vector3D.innerProduct(scratch, tangent);
                if ((flags & 0x4) != 0) changeLane((side*dirSign) < 0);
                else if ((flags & 0x8) != 0) changeLane((side*dirSign) > 0);
                // Blocks another lane change until five more calls without a segment change have
                // passed.
                timer = -5;
            }
        }
    }

    private void changeLane(boolean left) {
        // Example: lane 2 moving left reads entry 2 and becomes lane 0; moving right it reads
        // entry 6 and also becomes lane 0.
        final int offset = left ? 0 : 4;
        this.lane = laneChange[lane + offset];
    }

    public final boolean checkNearby() {
        final int sign = race.isReversed ? -dirSign : dirSign;
        // Example: player on segment 10, sign 1: expected is 12, and only segments 6 to 18 can
        // count as nearby. The indices are compared without wrapping.
        final int expected = race.segmentIndex + sign * 2;
        this.nearby = (this.nearby || !this.shielded) && this.segment > expected - 7 && this.segment < expected + 7;
        if (this.nearby) {
            this.kartPos.set(this.position);
            this.playerPos.set(race.position);
            this.nearby = Kart.track.withinDrawRange(race.segmentIndex, this.segment, this.playerPos, this.kartPos);
        }
        return this.nearby;
    }

    // Picks the closest of three probe points of the current segment and moves the
    // segment index forward or back depending on which side of it the kart is.
    public final void findNearestSegment() {
        try {
            probeFar.set(0, 0, 0);
            probeMid.set(0, 0, 0);
            probeNear.set(0, 0, 0);
            scratch.set(0, 0, 0);
            tangent.set(0, 0, 0);

            // The three probes measure the kart's offset from the triples at ints 15, 27 and 63 of
            // the segment's block.
            final int nearBase = this.segment * 72 + 12;
            probeNear.x = this.position.x - track.trackPoints[nearBase + 3];
            probeNear.z = this.position.z - track.trackPoints[nearBase + 3 + 2];
            final int midBase = this.segment * 72 + 24;
            probeMid.x = this.position.x - track.trackPoints[midBase + 3];
            probeMid.z = this.position.z - track.trackPoints[midBase + 3 + 2];
            final int farBase = this.segment * 72 + 60;
            probeFar.x = this.position.x - track.trackPoints[farBase + 3];
            probeFar.z = this.position.z - track.trackPoints[farBase + 3 + 2];

            final int midDist = probeMid.x * probeMid.x + probeMid.z * probeMid.z;
            final int farDist = probeFar.x * probeFar.x + probeFar.z * probeFar.z;
            final int nearDist = probeNear.x * probeNear.x + probeNear.z * probeNear.z;

            int bestOffset;
            // The smallest squared X/Z distance wins; ties fall to the near probe. bestOffset is
            // the chosen triple's index minus 3.
            if (midDist < farDist) {
                if (midDist < nearDist) {
                    scratch.set(probeMid);
                    bestOffset = 27;
                } else {
                    scratch.set(probeNear);
                    bestOffset = 15;
                }
            } else if (farDist < nearDist) {
                scratch.set(probeFar);
                bestOffset = 63;
            } else {
                scratch.set(probeNear);
                bestOffset = 15;
            }

            final int previous = this.segment;
            int next = this.segment;
            final int bestBase = this.segment * 72 + bestOffset;
            // Direction from the preceding triple to the chosen one.
            tangent.x = track.trackPoints[bestBase + 3] - track.trackPoints[bestBase];
            tangent.z = track.trackPoints[bestBase + 3 + 2] - track.trackPoints[bestBase + 2];

            // A negative dot advances the segment by one, wrapping to 0 after the last.
            if (tangent.x * scratch.x + tangent.z * scratch.z < 0) {
                next++;
                if (next == track.segmentCount) {
                    next = 0;
                }
            }
            // With the tangent negated, a negative dot means the first dot was positive, so this
            // steps back one, wrapping to the last segment. A dot of exactly 0 changes nothing.
            tangent.x = -tangent.x;
            tangent.z = -tangent.z;
            scratch.x = this.position.x - track.trackPoints[bestBase + 3];
            scratch.z = this.position.z - track.trackPoints[bestBase + 3 + 2];
            if (tangent.x * scratch.x + tangent.z * scratch.z < 0) {
                next--;
                if (next < 0) {
                    next = track.segmentCount - 1;
                }
            }
            // Any exception leaves segment untouched, because it is only assigned here.
            if (previous != next) this.segment = next;
        } catch (Exception e) {
        }
    }

    public final void snapToTrackHeight() {
        scratch.set(0, 0, 0);
        segmentStart.set(0, 0, 0);
        final int base = this.segment * 72 + 12;
        // Projects the kart's X/Z onto the line between the triples at ints 18 and 15 of the
        // block, then interpolates Y along it.
        scratch.x = this.position.x - track.trackPoints[base + 6];
        scratch.z = this.position.z - track.trackPoints[base + 8];
        segmentStart.x = track.trackPoints[base + 3] - track.trackPoints[base + 6];
        segmentStart.y = track.trackPoints[base + 4] - track.trackPoints[base + 7];
        segmentStart.z = track.trackPoints[base + 5] - track.trackPoints[base + 8];
        final int dot = segmentStart.x * scratch.x + segmentStart.z * scratch.z;
        // The two triples must differ in X/Z, or sqrt is 0 and the division throws.
        final int sqrt = Util3D.sqrt(segmentStart.x * segmentStart.x + segmentStart.z * segmentStart.z);
        // Example: horizontal length 100, rise 20, kart 50 units along: dot 5000, ratio 50, so y
        // rises by 20*50/100 = 10.
        final int ratio = dot / sqrt;
        this.position.y = track.trackPoints[base + 7] + segmentStart.y * ratio / sqrt;
        if (this.nearby) {
            final int height = track.getHeightAt(this.position.x, this.position.z, this.segment);
            // Only nearby karts are raised to at least the ground height.
            this.position.y = Math.max(this.position.y, height);
        }
    }

    public final AffineTrans buildTransform() {
        // scratch is the backward heading, so right = back × up, and back is crossed with right to
        // give the local up axis.
        scratch.set(-this.forward.x, -this.forward.y, -this.forward.z);
        final Vector3D right = Vector3D.outerProduct(Kart.scratch, Kart.up);
        final Vector3D forward = Vector3D.outerProduct(right, Kart.scratch);
        right.unit();
        forward.unit();
        // This rescales the kart's own forward, not just a copy.
        this.forward.unit();
        Kart.scratch.unit();
        this.transform.m00 = right.x;
        this.transform.m10 = right.y;
        this.transform.m20 = right.z;
        this.transform.m01 = forward.x;
        this.transform.m11 = forward.y;
        this.transform.m21 = forward.z;
        this.transform.m02 = -Kart.scratch.x;
        this.transform.m12 = -Kart.scratch.y;
        this.transform.m22 = -Kart.scratch.z;
        this.transform.m03 = this.position.x;
        this.transform.m13 = this.position.y;
        this.transform.m23 = this.position.z;
        return this.transform;
    }

    // Moves speed towards a target that depends on how far this kart is from the race's progress.
    public final void adjustSpeed(final boolean acceleration) {
        // race.place must be from 0 to 8 to index SPEED_CURVE.
        final int curve = CarPhysics.SPEED_CURVE[8 - race.place];
        // Player's progress (segments passed plus full laps) minus this kart's lapPosition.
        this.offsetError = race.segmentsPassed + race.laps * track.segmentCount - this.lapPosition;
        if (this.offsetError < 0) this.offsetError = -this.offsetError;
        if (this.offsetError == 0) {
            this.zone = 4;
        } else {
            if (this.offsetError > 6) this.offsetError = 6;
            // Example: gap 2, rank 5, place 3 gives zone 2; with rank 2 it would give zone 5.
            if (this.rank < race.place) {
                if (this.offsetError <= 3) {
                    this.zone = 5;
                } else {
                    this.zone = 6;
                }
            } else {
                if (this.offsetError <= 1) {
                    this.zone = 3;
                } else if (this.offsetError <= 3) {
                    this.zone = 2;
                } else {
                    this.zone = 1;
                }
            }
        }
        final int minSpeed = race.minSpeed;
        final int currentSpeed = this.speed;
        // Before the start, adjust only falls, down to -40, while the kart is faster than
        // minSpeed.
        if (race.startPending) {
            if (currentSpeed > minSpeed) {
                if (--adjust < adjustBrake) adjust = adjustBrake;
            }
        } else if (this.zone <= 3) {
            if (race.boost > curve) {
                if (++adjust > adjustMax) adjust = adjustMax;
            } else if (adjust > adjustNeutral) {
                --adjust;
            } else {
                ++adjust;
            }
        } else if (this.zone == 4) {
            if (adjust > adjustNeutral) {
                --adjust;
            } else {
                ++adjust;
            }
        } else if (this.zone == 5) {
            if (race.boost > curve) {
                if (adjust > adjustNeutral) {
                    --adjust;
                } else {
                    ++adjust;
                }
            } else if (currentSpeed > minSpeed) {
                if (--adjust < adjustMin) adjust = adjustMin;
            }
        } else if (this.zone == 6) {
            if (currentSpeed > minSpeed) {
                if (--adjust < adjustMin) adjust = adjustMin;
            }
        }
        final int absCurve = Math.abs(track.getCurve(this.segment));
        // Speed is scaled in 1/1024 steps. Example: curve -200 gives 824, about 80% of the goal.
        final int curveFactor = (absCurve > 100) ? (1024 - absCurve) : 1024;
        int target = Math.max(race.speed, race.kmhToUnits(this.cruiseSpeed)) + Kart.speedBias;
        if (CarPhysics.stunTimer > 0) {
            // While stunTimer runs, every kart aims for at least 200 km/h with the full bonus.
            target = Math.max(race.speed, race.kmhToUnits(200));
            adjust = adjustMax;
        }
        int goal = (target + adjust) * curveFactor >> 10;
        if (this.shielded) goal = 0;

        if (acceleration || CarPhysics.stunTimer > 0) {
            if (this.speed < goal) {
                // Each call closes 6/256 of the gap, truncated. Example: 100 toward 200 gives 102.
                // A gap under 43 leaves speed unchanged.
                this.speed = (goal * 6 + this.speed * 250 >> 8);
            } else if (this.speed > goal) {
                // Each call closes 56/256 of the gap. Example: 200 toward 100 gives 178.
                this.speed = (goal * 56 + this.speed * 200 >> 8);
            }
        } else if (this.speed < goal) {
            // Without acceleration the kart gains only 1 per call, but slows down at the same rate
            // as above.
            ++this.speed;
        } else if (this.speed > goal) {
            this.speed = (goal * 56 + this.speed * 200 >> 8);
        }
    }
}
