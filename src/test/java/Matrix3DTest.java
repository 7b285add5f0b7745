/*
 * Checks Matrix3D's rotation about Y, where 2048 units make a full turn, and how transform
 * truncates while transformPoint rounds and adds the translation held in m03 and m23.
 */
import static org.junit.Assert.assertEquals;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.Test;

public class Matrix3DTest {

    @Test
    public void quarterTurnsAboutYRotateAKnownVector() {
        Matrix3D m = new Matrix3D();
        m.rotateY(512); // a quarter of 2048
        Vector3D out = new Vector3D();
        m.transform(new Vector3D(16384, 0, 0), out);
        assertEquals(0, out.x);
        // A quarter turn carries +x onto -z, so the x component vanishes and z takes the negated
        // length.
        assertEquals(-16384, out.z);

        m.mulRotateY(512); // half a turn in all
        m.transform(new Vector3D(16384, 100, 0), out);
        assertEquals(-16384, out.x);
        assertEquals(100, out.y);
        assertEquals(0, out.z);
    }

    @Test
    public void transformPointRoundsAndAddsTheTranslation() {
        Matrix3D m = new Matrix3D();
        m.rotateY(256); // 45 degrees: cos = sin = 0.7071
        Vector3D out = new Vector3D();
        m.transform(new Vector3D(1, 0, 0), out);
        assertEquals(0, out.x); // truncated
        // Set only now, so the truncating transform above ran with a zero translation.
        m.m03 = 10;
        m.m23 = 20;
        m.transformPoint(new Vector3D(1, 0, 0), out);
        assertEquals(11, out.x); // 0.707 rounds up to 1
        assertEquals(19, out.z); // -0.707 rounds to -1
    }
}
