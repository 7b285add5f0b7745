import java.io.DataInputStream;
import java.io.IOException;

import com.mascotcapsule.micro3d.v3.Vector3D;

// the track's geometry, from /Track0N/track.tr
final class Course {
    int segmentCount;
    // per segment 6 rows of 4 points (x, y, z)
    int[] trackPoints;
    // per segment: the slope and the heading, 2048 a turn
    int[] xCoords;
    int[] zCoords;
    Matrix3D[] segmentMatrices;

    static final int readValue(DataInputStream in) throws IOException {
        return in.readInt();
    }

    final int surfaceAt(int x, int z, int segment) {
        return 0;
    }

    final int groundHeightAt(int x, int z, int segment, int kind, boolean clamp) {
        return 0;
    }

    final int getHeightAt(int x, int z, int segment) {
        return 0;
    }

    final int getCurve(int segment) {
        return 0;
    }

    final boolean crossesBoundary(int playerSegment, int kartSegment, Vector3D playerPos, Vector3D kartPos) {
        return false;
    }
}
