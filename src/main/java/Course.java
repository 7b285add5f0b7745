import java.io.DataInputStream;
import java.io.IOException;

import com.mascotcapsule.micro3d.v3.Vector3D;

// the track's geometry, from /Track0N/track.tr: the count of segments, then per segment its slope,
// its heading and its 72 points, every one a value (readValue)
final class Course {
    /**
     * The arrays below are all sized from this count; a negative count makes the allocation throw,
     * and the constructor reports that with the path.
     */
    int segmentCount;
    // per segment 6 rows of 4 points (x, y, z); of rows 2, 3 and 5 only p1 and p2, row 4 unused
    int[] trackPoints;
    // per segment: the slope and the heading, 2048 a turn
    int[] xCoords;
    int[] zCoords;
    Matrix3D[] segmentMatrices;

    // loads the track TrackData was made for
    Course() {
        String path = TrackData.pathFor((byte)1);
        DataInputStream in = null;
        try {
            in = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The count comes first in the file, since every array is sized from it before any
            // segment is read.
            segmentCount = readValue(in);
            trackPoints = new int[segmentCount * 72];
            xCoords = new int[segmentCount];
            zCoords = new int[segmentCount];
            segmentMatrices = new Matrix3D[segmentCount];
            for (int s = 0; s < segmentCount; s++) {
                xCoords[s] = readValue(in);
                zCoords[s] = readValue(in);
                for (int i = 0; i < 72; i++)
                    trackPoints[s * 72 + i] = readValue(in);
                segmentMatrices[s] = new Matrix3D();
                // Turning to the heading, tilting by the slope and turning back tilts about the
                // axis across the heading. Dropping the turn back would leave a heading rotation
                // in the matrix.
                segmentMatrices[s].mulRotateY(zCoords[s]);
                segmentMatrices[s].mulRotateX(-xCoords[s]);
                segmentMatrices[s].mulRotateY(-zCoords[s]);
            }
        } catch (Exception e) {
            // Any failure, a short file included, becomes one RuntimeException naming the path.
            // The finally block closes the stream either way.
            throw new RuntimeException(path + ": " + e);
        } finally {
            TrackData.close(in);
        }
    }

    static final int readValue(DataInputStream in) throws IOException {
        return in.readInt();
    }

    // the segment holding (x, z), this one or the one before or after it, above the low byte; in the
    // low byte the kind of ground: 0 the road, 1 beyond a kerb, 5 beyond the wall on side n, 4 beyond
    // the wall on side -n
    final int surfaceAt(int x, int z, int segment) {
        // Row 1 is the centre line: p1 (F) at +3..+5 and p2 (B) at +6..+8.
        int base = segment * 72 + 12;
        int dx = trackPoints[base + 3] - trackPoints[base + 6];
        int dz = trackPoints[base + 5] - trackPoints[base + 8];
        // Runs 0 at B and dx² + dz² at F. For dx 3, dz 4, F itself gives 25. Only one step is
        // taken, so a point two segments off is still given as a neighbour.
        int along = dx * (x - trackPoints[base + 6]) + dz * (z - trackPoints[base + 8]);
        if (along > dx * dx + dz * dz)
            segment = (segment + 1) % segmentCount;
        else if (along < 0)
            segment = (segment + segmentCount - 1) % segmentCount;
        int kind = 0;
        // Walls are tested before kerbs, so a point past a wall reads 5 or 4, never 1.
        if (side(x, z, segment, 2) > 0)
            kind = 5;
        else if (side(x, z, segment, 5) < 0)
            kind = 4;
        else if (side(x, z, segment, 0) > 0 || side(x, z, segment, 3) < 0)
            kind = 1;
        // Callers take the segment back with >> 8; the kind always fits the low byte.
        return segment << 8 | kind;
    }

    // > 0 when (x, z) lies on side n of the line p1-p2 of the row
    private int side(int x, int z, int segment, int row) {
        // The sign of the cross product of p1 - p2 with the point - p2.
        int base = segment * 72 + row * 12;
        return (trackPoints[base + 3] - trackPoints[base + 6]) * (z - trackPoints[base + 8])
                - (trackPoints[base + 5] - trackPoints[base + 8]) * (x - trackPoints[base + 6]);
    }

    // the road's height at (x, z): the centre line's, the road being level across; clamp keeps the
    // point within the segment's length
    final int groundHeightAt(int x, int z, int segment, int kind, boolean clamp) {
        int base = segment * 72 + 12;
        int dx = trackPoints[base + 3] - trackPoints[base + 6];
        int dz = trackPoints[base + 5] - trackPoints[base + 8];
        int lengthSq = dx * dx + dz * dz;
        int along = dx * (x - trackPoints[base + 6]) + dz * (z - trackPoints[base + 8]);
        if (clamp) {
            if (along < 0)
                along = 0;
            if (along > lengthSq)
                along = lengthSq;
        }
        // Interpolates from B's height (+7) to F's (+4). With B 0, F 100 and along half of
        // lengthSq, it gives 50. Without clamp, the height runs on past B and F.
        return trackPoints[base + 7] + (trackPoints[base + 4] - trackPoints[base + 7]) * along / lengthSq;
    }

    final int getHeightAt(int x, int z, int segment) {
        // The segment comes from surfaceAt, so the height is taken on the segment that holds the
        // point, not the one passed in.
        return groundHeightAt(x, z, surfaceAt(x, z, segment) >> 8, 0, true);
    }

    // how far the heading turns from this segment to the next, 1024 a half turn
    final int getCurve(int segment) {
        // Wraps the difference into 0..2047, then into -1024..1023. From 2000 to 40: (40 - 2000) &
        // 2047 = 88.
        int turn = (zCoords[(segment + 1) % segmentCount] - zCoords[segment]) & 2047;
        return turn < 1024 ? turn : turn - 2048;
    }

    // whether the kart is within the stretch RoadRenderer draws around the player: 10 segments each way
    final boolean withinDrawRange(int playerSegment, int kartSegment, Vector3D playerPos, Vector3D kartPos) {
        int gap = Math.abs(kartSegment - playerSegment);
        // The gap is counted both ways round the loop. With 100 segments, segments 0 and 95 are 5
        // apart. The positions are not used.
        return gap <= 10 || segmentCount - gap <= 10;
    }
}
