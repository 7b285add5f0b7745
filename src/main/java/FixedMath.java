final class FixedMath {
    // 16384 stands for 1.0; ROUNDING is added before the shift by 14
    static final int ROUNDING = 8192;

    // 2048 angle units a turn
    static final short sin(int angle) {
        return (short) Math.floor(Math.sin((angle & 2047) * Math.PI / 1024) * 16384 + 0.5);
    }

    static final short cos(int angle) {
        return sin(angle + 512);
    }
}
