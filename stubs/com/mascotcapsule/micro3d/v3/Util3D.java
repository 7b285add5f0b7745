/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API (served by no registry), compiled with the
 * game. The math is real: 4096 angle units a turn, results in fixed point with 4096 = 1.0.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sqrt(int value) {
        return (int) Math.sqrt(value);
    }

    public static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 4095) * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return (int) Math.round(Math.cos((angle & 4095) * Math.PI / 2048) * 4096);
    }
}
