import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Course's own rules, on the real track.tr files. */
@RunWith(InEmulator.class)
public class CourseTest {

    @Test
    public void theSegmentMatricesTiltEachSegmentsHeadingByItsSlope() {
        // Built before Course so the course is track 3's.
        new TrackData(3);
        Course course = new Course();
        int[] p = course.trackPoints;
        int slopes = 0;
        for (int s = 0; s < course.segmentCount; s++) {
            // F - B along the centre line (p1 and p2 of row 1)
            int b = s * 72 + 12, dx = p[b + 3] - p[b + 6], dy = p[b + 4] - p[b + 7], dz = p[b + 5] - p[b + 8];
            Vector3D out = new Vector3D();
            // The flat direction tilted should rise as the centre line does, within fixed-point
            // rounding.
            course.segmentMatrices[s].transform(new Vector3D(dx, 0, dz), out);
            assertEquals(dx, out.x, 8);
            assertEquals(dy, out.y, 4);
            assertEquals(dz, out.z, 8);
            slopes += dy != 0 ? 1 : 0;
        }
        // At least one sloped segment, so the check is not met by level ground alone.
        assertTrue(slopes > 0);
    }

    @Test
    public void surfaceAtTellsTheGroundAndTheSegmentHoldingThePoint() {
        new TrackData(1);
        Course course = new Course();
        int n = course.segmentCount;
        int[] p = course.trackPoints;
        // the middle of segment 5 and the unit normal n (x 4096) there
        int b = 5 * 72 + 12, dx = p[b + 3] - p[b + 6], dz = p[b + 5] - p[b + 8];
        int len = (int) Math.sqrt(dx * dx + dz * dz), mx = (p[b + 3] + p[b + 6]) / 2, mz = (p[b + 5] + p[b + 8]) / 2;
        // (-dz, dx) scaled to length 4096.
        int nx = -dz * 4096 / len, nz = dx * 4096 / len;
        // Distances along n from the centre line: row 0's p1 for half, row 2's p1 for wall.
        int half = (p[5 * 72 + 3] - p[b + 3]) * nx / 4096 + (p[5 * 72 + 5] - p[b + 5]) * nz / 4096;
        int wall = (p[5 * 72 + 27] - p[b + 3]) * nx / 4096 + (p[5 * 72 + 29] - p[b + 5]) * nz / 4096;
        // 10 units to either side of each boundary.
        int[][] kinds = {{0, 0}, {half - 10, 0}, {half + 10, 1}, {-half - 10, 1}, {wall + 10, 5}, {-wall - 10, 4}};
        for (int i = 0; i < kinds.length; i++)
            assertEquals(5 << 8 | kinds[i][1],
                    course.surfaceAt(mx + nx * kinds[i][0] / 4096, mz + nz * kinds[i][0] / 4096, 5));
        // past F the point is the next segment's, before B the one before; the last joins the first
        assertEquals(6, course.surfaceAt(p[b + 3] + dx / 9, p[b + 5] + dz / 9, 5) >> 8);
        assertEquals(4, course.surfaceAt(p[b + 6] - dx / 9, p[b + 8] - dz / 9, 5) >> 8);
        int last = (n - 1) * 72 + 12;
        // Past F of the last segment lies segment 0.
        assertEquals(0, course.surfaceAt(p[last + 3] + dx / 9, p[last + 5] + dz / 9, n - 1) >> 8);
        assertTrue(course.withinDrawRange(0, n - 1, null, null) && course.withinDrawRange(n - 1, 0, null, null));
        // Assumes the track has more than 21 segments.
        assertFalse(course.withinDrawRange(0, n / 2, null, null));

        // on the hill of track 3 the height runs from B to F, and stops at them with clamp
        new TrackData(3);
        course = new Course();
        p = course.trackPoints;
        // The first segment whose ends differ in height.
        for (b = 12; p[b + 4] == p[b + 7]; b += 72)
            ;
        int s = b / 72;
        assertEquals((p[b + 4] + p[b + 7]) / 2, course.groundHeightAt((p[b + 3] + p[b + 6]) / 2, (p[b + 5] + p[b + 8]) / 2, s, 0, true), 1);
        dx = p[b + 3] - p[b + 6];
        dz = p[b + 5] - p[b + 8];
        // Half a length past F, clamp holds F's height.
        assertEquals(p[b + 4], course.groundHeightAt(p[b + 3] + dx / 2, p[b + 5] + dz / 2, s, 0, true));
        assertEquals(p[b + 7], course.groundHeightAt(p[b + 6] - dx / 2, p[b + 8] - dz / 2, s, 0, true));
    }
}
