/*
 * Places the 3D camera around the player's car each frame. update chooses a view mode from the
 * step request and the car's reversing flag. It then smooths speed and a steering lag, and fills
 * eyePos with a world position and lookPos with pitch (x) and yaw (y) angles taken from CarPhysics
 * state. updateView must run after update, because it turns those angles into a target point.
 * lookAt then builds the view transform from that point.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

final class Camera {

    // fixed-point unit: 4096 stands for 1.0
    public static int FIXED_ONE = 4096;
    public static int MODE_FIRST = 0;
    public static int MODE_CHASE = 0;
    public static int MODE_REAR = 1;
    public static int MODE_COCKPIT = 2;
    /**
     * STEP_NEXT cycles only the modes below MODE_COUNT: chase, rear and cockpit. MODE_ORBIT shares
     * the value 3 and, like MODE_HOOD, is entered only through the backward branch of update.
     */
    public static int MODE_COUNT = 3;
    public static int MODE_ORBIT = 3;
    public static int MODE_HOOD = 4;
    public static int STEP_NEXT = 1;
    public static int STEP_PREV = 2;
    public static int FOV_MIN = 70;
    public static int FOV_MAX = 90;
    /**
     * Yaw in lookPos.y spans 0 to 2048 for one turn. updateView doubles it before calling
     * Util3D.sin and cos, whose circle is 4096.
     */
    private static int HALF_TURN = 2048;
    Course world;
    CarPhysics player;
    Vector3D eyeOffset = new Vector3D(0, 130, 0);
    Vector3D lookOffset = new Vector3D(0, -1540, 0);
    Vector3D eyePos = new Vector3D(0, 0, 0);
    Vector3D lookPos = new Vector3D(0, 0, 0);
    int mode;
    /**
     * A non-zero value replaces the mode on the next frame that neither steps back nor reverses,
     * then resets to MODE_FIRST. Because MODE_FIRST is zero, a pending chase request looks the
     * same as no request.
     */
    int pendingMode = MODE_FIRST;
    int fov;
    /**
     * A steering-driven yaw offset eased toward a target each frame. It feeds both the heading
     * direction and lookPos.y.
     */
    int lag;
    Vector3D dir = new Vector3D();
    int smoothSpeed;
    AffineTrans view = new AffineTrans();

    public Camera(Course world, CarPhysics player) {
        this.world = world;
        this.player = player;
        this.mode = MODE_CHASE;
        this.lag = 0;
        this.smoothSpeed = 0;
        this.fov = FOV_MAX;
    }

    /**
     * step is STEP_NEXT, STEP_PREV or any other value for no request. Call this before updateView
     * in each frame.
     */
    final void update( int step) {
        if (step == STEP_NEXT) {
            ++this.mode;
            if (this.mode >= MODE_COUNT) {
                this.mode = MODE_FIRST;
            }
        } else if (step == STEP_PREV || (this.player.flags & CarPhysics.FLAG_REVERSING) != 0) {
            if (this.mode == MODE_CHASE || this.mode == MODE_REAR) {
                this.mode = MODE_ORBIT;
            }

            if (this.mode == MODE_COCKPIT) {
                this.mode = MODE_HOOD;
            }
        } else if ((this.player.flags & CarPhysics.FLAG_REVERSING) == 0) {
            if (this.mode == MODE_ORBIT) {
                this.mode = MODE_CHASE;
            }

            if (this.mode == MODE_HOOD) {
                this.mode = MODE_COCKPIT;
            }

            if (this.pendingMode != MODE_FIRST) {
                this.mode = this.pendingMode;
            }

            this.pendingMode = MODE_FIRST;
        }

        // Moves one sixteenth of the way toward the current speed. From 0 at speed 160 it reads
        // 10, then (150 + 160) / 16 = 19.
        this.smoothSpeed = (this.smoothSpeed * 15 + this.player.speed) / 16;
        Matrix3D heading;
        Vector3D angles;
        Vector3D back;
        // While sliding, lag decays by 13/16 with no steering, or eases 1/16 of the way toward the
        // steering term. Otherwise it keeps 25/28 of itself. So lag 160 with no steering becomes
        // 130 when sliding and 142 when gripping.
        if (CarPhysics.slideAngle != 0) {
            if (CarPhysics.steerAmount == 0) {
                this.lag = this.lag * 13 / 16;
            } else {
                this.lag = (this.lag * 15 - this.player.engineForce * CarPhysics.steerAmount / 512) / 16;
            }
        } else {
            this.lag = (this.lag * 25 - this.player.engineForce * CarPhysics.steerAmount / 300) / 28;
        }

        // Every branch rotates the same axis (-FIXED_ONE, 0, 0) about Y by the car yaw; only the Y
        // angle is non-zero. Orbit subtracts lag instead of adding it.
        if (this.mode == MODE_ORBIT) {
            angles = new Vector3D(0, CarPhysics.rotation.y - this.lag, 0);
            heading = new Matrix3D();
            heading.rotateX(angles.x);
            heading.mulRotateY(angles.y);
            heading.mulRotateZ(angles.z);
            back = new Vector3D(-FIXED_ONE, 0, 0);
            heading.transform(back, this.dir);
        } else if (this.mode == MODE_CHASE) {
            angles = new Vector3D(0, CarPhysics.rotation.y + this.lag, 0);
            heading = new Matrix3D();
            heading.rotateX(angles.x);
            heading.mulRotateY(angles.y);
            heading.mulRotateZ(angles.z);
            back = new Vector3D(-FIXED_ONE, 0, 0);
            heading.transform(back, this.dir);
        } else if (this.mode == MODE_REAR) {
            angles = new Vector3D(0, CarPhysics.rotation.y + this.lag, 0);
            heading = new Matrix3D();
            heading.rotateX(angles.x);
            heading.mulRotateY(angles.y);
            heading.mulRotateZ(angles.z);
            back = new Vector3D(-FIXED_ONE, 0, 0);
            heading.transform(back, this.dir);
        } else {
            angles = new Vector3D(0, CarPhysics.rotation.y + this.lag, 0);
            heading = new Matrix3D();
            heading.rotateX(angles.x);
            heading.mulRotateY(angles.y);
            heading.mulRotateZ(angles.z);
            back = new Vector3D(-FIXED_ONE, 0, 0);
            heading.transform(back, this.dir);
        }

        // The cockpit eye sits cockpitCamera[0] above the car position, moves by minus dir times
        // cockpitCamera[1] / FIXED_ONE, and takes a 1/64 share of the forward vector.
        // cockpitCamera[2] is added to the pitch.
        if (this.mode == MODE_COCKPIT) {
            this.eyeOffset.x = 0;
            this.eyeOffset.y = this.player.cockpitCamera[0];
            this.eyeOffset.z = 0;
            this.lookOffset.x = this.player.cockpitCamera[2];
            this.lookOffset.y = -1540;
            this.lookOffset.z = 0;
            this.eyePos.x = this.player.position.x + this.eyeOffset.x - this.dir.x * this.player.cockpitCamera[1] / FIXED_ONE + this.player.forward.x / 64;
            this.eyePos.y = this.player.position.y + this.eyeOffset.y - this.dir.y * this.player.cockpitCamera[1] / FIXED_ONE + this.player.forward.y / 64;
            this.eyePos.z = this.player.position.z + this.eyeOffset.z - this.dir.z * this.player.cockpitCamera[1] / FIXED_ONE + this.player.forward.z / 64;
            this.lookPos.x = CarPhysics.rotation.x + this.lookOffset.x;
            this.lookPos.y = CarPhysics.rotation.y + this.lookOffset.y;
            this.lookPos.z = CarPhysics.rotation.z + this.lookOffset.z;
            // The modifiers below tilt pitch with wobble and turbo, shift lookPos.z with steering,
            // slide and spin, and shift yaw with lag and half the slide angle.
            this.lookPos.x += this.player.wobble * this.player.suspensionRate[0] / FIXED_ONE;
            this.lookPos.z -= this.player.engineForce * CarPhysics.steerAmount / 16384;
            this.lookPos.z -= CarPhysics.slideAngle * this.player.suspensionRate[1] / FIXED_ONE;
            this.lookPos.z += this.player.spinTimer * 4;
            if (Math.abs(CarPhysics.slideAngle) == this.player.maxSlide) {
                // The cosine argument grows with frameCounter times speed, so the shake runs
                // faster at higher speed.
                this.lookPos.z += 16 * FixedMath.cos(this.player.frameCounter * this.player.speed * 8) / 32768;
            }

            this.lookPos.y -= this.lag;
            this.lookPos.y += CarPhysics.slideAngle / 2;
            if (this.player.bounceFrames != 0) {
                this.lookPos.y += this.player.bounceSpin;
            }

            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                this.lookPos.x += 16;
            }

            if (this.player.bonusSpeed != 0 && this.player.stateMode == CarPhysics.STATE_BOOST) {
                this.lookPos.x += this.player.sideStrength * FixedMath.cos(this.player.frameCounter * this.player.speed * 8) / 32768;
                this.lookPos.z += this.player.sideState * this.player.sideStrength * 3 / 2;
            }

            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                this.lookPos.x += 8 * (2048 + FixedMath.cos(this.player.frameCounter * this.player.speed * 8)) / 32768;
            }

            if (this.player.spinTimer != 0) {
                this.lookPos.y += 8 * (2048 + FixedMath.cos(this.player.frameCounter * 1024)) / 32768;
            }

            // Turbo narrows fov by 5 per frame down to FOV_MIN, and it widens again by 5 up to
            // FOV_MAX. So 90 reaches 70 after four turbo frames.
            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                if (this.fov > FOV_MIN) {
                    this.fov -= 5;
                }
            } else if (this.fov < FOV_MAX) {
                this.fov += 5;
            }
        } else if (this.mode == MODE_HOOD) {
            this.eyeOffset.x = 0;
            this.eyeOffset.y = this.player.cockpitCamera[0];
            this.eyeOffset.z = 0;
            this.lookOffset.x = this.player.cockpitCamera[2];
            this.lookOffset.y = -1540;
            this.lookOffset.z = 0;
            this.eyePos.x = this.player.position.x + this.eyeOffset.x + this.dir.x * 2 / 128;
            this.eyePos.y = this.player.position.y + this.eyeOffset.y + this.dir.y * 2 / 128;
            this.eyePos.z = this.player.position.z + this.eyeOffset.z + this.dir.z * 2 / 128;
            this.lookPos.x = CarPhysics.rotation.x + this.lookOffset.x;
            this.lookPos.y = CarPhysics.rotation.y + this.lookOffset.y;
            this.lookPos.z = CarPhysics.rotation.z + this.lookOffset.z;
            this.lookPos.x += this.player.wobble * this.player.suspensionRate[0] / FIXED_ONE;
            this.lookPos.z -= this.player.engineForce * CarPhysics.steerAmount / 16384;
            this.lookPos.y -= this.lag;
            this.lookPos.y += 1024;
            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                this.lookPos.x += 16;
            }

            if (this.player.bonusSpeed != 0 && this.player.stateMode == CarPhysics.STATE_BOOST) {
                this.lookPos.x += this.player.sideStrength * FixedMath.cos(this.player.frameCounter * this.player.speed * 8) / 32768;
                this.lookPos.z += this.player.sideState * this.player.sideStrength * 3 / 2;
            }

            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                this.lookPos.x += 8 * (2048 + FixedMath.cos(this.player.frameCounter * this.player.speed * 8)) / 32768;
            }

            this.fov = FOV_MAX;
        } else if (this.mode == MODE_CHASE) {
            this.eyeOffset.x = 0;
            this.eyeOffset.y = this.player.chaseCamera[0];
            this.eyeOffset.z = 0;
            this.lookOffset.x = this.player.chaseCamera[2];
            this.lookOffset.y = -1540;
            this.lookOffset.z = 0;
            // Extra distance is smoothSpeed / 2 capped at 60, so 100 gives 50 and 200 gives 60.
            // Negative wobble shortens it by twice its size: wobble -5 takes 50 down to 40.
            int pullBack = this.smoothSpeed / 2;
            if (pullBack > 60) {
                pullBack = 60;
            }

            if (this.player.wobble < 0) {
                pullBack += this.player.wobble * 2;
            }

            this.eyePos.x = this.player.position.x - this.dir.x * this.player.chaseCamera[1] / FIXED_ONE + this.eyeOffset.x - this.dir.x * pullBack / FIXED_ONE;
            this.eyePos.y = this.player.position.y - this.dir.y * this.player.chaseCamera[1] / FIXED_ONE + this.eyeOffset.y - this.dir.y * pullBack / FIXED_ONE;
            this.eyePos.z = this.player.position.z - this.dir.z * this.player.chaseCamera[1] / FIXED_ONE + this.eyeOffset.z - this.dir.z * pullBack / FIXED_ONE;
            this.lookPos.x = CarPhysics.rotation.x + this.lookOffset.x;
            this.lookPos.z = CarPhysics.rotation.z + this.lookOffset.z;
            this.lookPos.y = CarPhysics.rotation.y + this.lookOffset.y;
            this.lookPos.y += this.lag;
            this.lookPos.x -= this.smoothSpeed / 4;
            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                this.lookPos.x += 8 * (2048 + FixedMath.cos(this.player.frameCounter * this.player.speed * 8)) / 32768;
            }

            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                if (this.fov > FOV_MIN) {
                    this.fov -= 5;
                }
            } else if (this.fov < FOV_MAX) {
                this.fov += 5;
            }
        } else if (this.mode == MODE_REAR) {
            this.eyeOffset.x = 0;
            this.eyeOffset.y = this.player.rearCamera[0];
            this.eyeOffset.z = 0;
            this.lookOffset.x = this.player.rearCamera[2];
            this.lookOffset.y = -1540;
            this.lookOffset.z = 0;
            // This is smoothSpeed / 4 capped at 40, plus any negative wobble, minus 15. At
            // smoothSpeed 100 it gives 25 - 15 = 10. Near standstill it turns negative, so the eye
            // moves along dir instead of against it.
            int pullBack = this.smoothSpeed / 4;
            if (pullBack > 40) {
                pullBack = 40;
            }

            if (this.player.wobble < 0) {
                pullBack += this.player.wobble;
            }

            pullBack -= 15;
            this.eyePos.x = this.player.position.x - this.dir.x * this.player.rearCamera[1] / FIXED_ONE + this.eyeOffset.x - this.dir.x * pullBack / FIXED_ONE;
            this.eyePos.y = this.player.position.y - this.dir.y * this.player.rearCamera[1] / FIXED_ONE + this.eyeOffset.y - this.dir.y * pullBack / FIXED_ONE;
            this.eyePos.z = this.player.position.z - this.dir.z * this.player.rearCamera[1] / FIXED_ONE + this.eyeOffset.z - this.dir.z * pullBack / FIXED_ONE;
            this.eyePos.y += this.smoothSpeed / 32;
            this.lookPos.x = CarPhysics.rotation.x + this.lookOffset.x;
            this.lookPos.y = CarPhysics.rotation.y + this.lookOffset.y;
            this.lookPos.z = CarPhysics.rotation.z + this.lookOffset.z;
            this.lookPos.y += this.lag;
            this.lookPos.x -= this.smoothSpeed / 4;
            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                this.lookPos.x += 8 * (2048 + FixedMath.cos(this.player.frameCounter * this.player.speed * 8)) / 32768;
            }

            if ((this.player.flags & CarPhysics.FLAG_TURBO) != 0) {
                if (this.fov > FOV_MIN) {
                    this.fov -= 5;
                }
            } else if (this.fov < FOV_MAX) {
                this.fov += 5;
            }
        } else if (this.mode == MODE_ORBIT) {
            this.eyeOffset.x = 0;
            this.eyeOffset.y = this.player.chaseCamera[0];
            this.eyeOffset.z = 0;
            this.lookOffset.x = this.player.chaseCamera[2];
            this.lookOffset.y = -1540;
            this.lookOffset.z = 0;
            this.eyePos.x = this.player.position.x + this.dir.x * this.player.chaseCamera[1] / FIXED_ONE + this.eyeOffset.x;
            this.eyePos.y = this.player.position.y + this.dir.y * this.player.chaseCamera[1] / FIXED_ONE + this.eyeOffset.y;
            this.eyePos.z = this.player.position.z + this.dir.z * this.player.chaseCamera[1] / FIXED_ONE + this.eyeOffset.z;
            this.lookPos.x = CarPhysics.rotation.x + this.lookOffset.x;
            this.lookPos.y = CarPhysics.rotation.y + this.lookOffset.y;
            this.lookPos.z = CarPhysics.rotation.z + this.lookOffset.z;
            this.lookPos.y += -this.lag + 1024;
            this.fov = FOV_MAX;
        }

        // keep the yaw inside one turn
        if (this.lookPos.y < 0) {
            this.lookPos.y += HALF_TURN;
        }

        // A single add or subtract is made here, which is enough while the yaw is less than one
        // turn outside 0..2048. For example, -100 becomes 1948.
        if (this.lookPos.y > HALF_TURN) {
            this.lookPos.y -= HALF_TURN;
        }

    }

    /**
     * Turns lookPos pitch and yaw into a point about 100 units from eyePos; heightOffset raises
     * only the target. With pitch 0 and yaw 0, lookDir.y is 0 and the horizontal length is 100.
     * Then sin(2048) = 0 and cos(2048) = -4096 give lookDir (0, 0, -100).
     */
    public final void updateView( int heightOffset) {
        Vector3D lookDir = new Vector3D();
        // Only positive pitch lifts the target. Any pitch still shortens the horizontal part
        // through cos.
        if (this.lookPos.x > 0) {
            lookDir.y = Util3D.sin(this.lookPos.x * 2) * 100;
        } else {
            lookDir.y = 0;
        }

        lookDir.y >>= 12;
        int horizontal = 100 * Util3D.cos(-this.lookPos.x * 2);
        int horizontalLength = horizontal / FIXED_ONE;
        lookDir.x = horizontalLength * Util3D.sin(2048 + this.lookPos.y * 2);
        lookDir.x >>= 12;
        lookDir.z = horizontalLength * Util3D.cos(2048 + this.lookPos.y * 2);
        lookDir.z >>= 12;
        this.view = lookAt(this.eyePos.x, this.eyePos.y, this.eyePos.z, this.eyePos.x + lookDir.x, heightOffset + this.eyePos.y + lookDir.y, this.eyePos.z + lookDir.z, 0, 1, 0);
    }

    /**
     * Builds a look-at transform in Util3D's 4096 fixed point. Its rows are the side axis, the
     * recomputed up axis and the negated forward axis, applied after a translation by -eye. The
     * target must differ from the eye and must not lie straight along up, or the vectors passed to
     * unit() are zero.
     */
    public static final AffineTrans lookAt(int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int upX, int upY, int upZ) {
        Vector3D forward = new Vector3D(targetX - eyeX, targetY - eyeY, targetZ - eyeZ);
        forward.unit();
        Vector3D up = new Vector3D(upX, upY, upZ);
        Vector3D side;
        Vector3D trueUp;
        // The two cross products give three perpendicular axes even when up is not perpendicular
        // to forward.
        side = Vector3D.outerProduct(forward, up);
        side.unit();
        trueUp = Vector3D.outerProduct(side, forward);
        trueUp.unit();
        AffineTrans rotation = new AffineTrans();
        rotation.setIdentity();
        rotation.m00 = side.x;
        rotation.m01 = side.y;
        rotation.m02 = side.z;
        rotation.m03 = 0;
        rotation.m10 = trueUp.x;
        rotation.m11 = trueUp.y;
        rotation.m12 = trueUp.z;
        rotation.m13 = 0;
        rotation.m20 = -forward.x;
        rotation.m21 = -forward.y;
        rotation.m22 = -forward.z;
        rotation.m23 = 0;
        AffineTrans translation = new AffineTrans();
        translation.setIdentity();
        translation.m03 = -eyeX;
        translation.m13 = -eyeY;
        translation.m23 = -eyeZ;
        // rotation becomes rotation * translation, so the eye moves to the origin before the axes
        // apply.
        rotation.mul(translation);
        AffineTrans result = new AffineTrans();
        result.setIdentity();
        // Multiplying by diag(1, -1, -1) first flips the Y and Z axes of the finished view.
        result.m11 = -result.m11;
        result.m22 = -result.m22;
        result.mul(rotation);
        return result;
    }
}
