/*
 * Keeps a 3x4 affine matrix in fixed point with 14 fractional bits, where 16384 is 1.0 and the
 * last column holds translation. rotateX, rotateY and rotateZ overwrite the whole matrix with a
 * pure rotation. mul, the mulRotate methods and translate instead compose onto the current matrix
 * by right-multiplication. transform applies only the 3x3 part, transformPoint also rounds and
 * translates, and store copies the entries out to an AffineTrans.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

final class Matrix3D {

    private static int SHIFT = 14;
    private static int ONE = 16384;
    int m00,  m01,  m02,  m03;
    int m10,  m11,  m12,  m13;
    int m20,  m21,  m22,  m23;

    public Matrix3D() {
        this.setIdentity();
    }

    final void copy( Matrix3D other) {
        this.m00 = other.m00;
        this.m01 = other.m01;
        this.m02 = other.m02;
        this.m03 = other.m03;
        this.m10 = other.m10;
        this.m11 = other.m11;
        this.m12 = other.m12;
        this.m13 = other.m13;
        this.m20 = other.m20;
        this.m21 = other.m21;
        this.m22 = other.m22;
        this.m23 = other.m23;
    }

    final void setIdentity() {
        this.m00 = ONE;
        this.m01 = 0;
        this.m02 = 0;
        this.m03 = 0;
        this.m10 = 0;
        this.m11 = ONE;
        this.m12 = 0;
        this.m13 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.m22 = ONE;
        this.m23 = 0;
    }

    /**
     * Sets this = this * other one row at a time. Each row is cached in c0..c2 because its entries
     * are overwritten while still needed. The translation adds this row times other's translation
     * to the existing one. Sums of three products near 16384 stay inside int only for inputs up to
     * about 43690.
     */
    final void mul( Matrix3D other) {
        int c0 = this.m00;
        int c1 = this.m01;
        int c2 = this.m02;
        this.m00 = c0 * other.m00 + c1 * other.m10 + c2 * other.m20 >> SHIFT;
        this.m01 = c0 * other.m01 + c1 * other.m11 + c2 * other.m21 >> SHIFT;
        this.m02 = c0 * other.m02 + c1 * other.m12 + c2 * other.m22 >> SHIFT;
        this.m03 += c0 * other.m03 + c1 * other.m13 + c2 * other.m23 >> SHIFT;
        c0 = this.m10;
        c1 = this.m11;
        c2 = this.m12;
        this.m10 = c0 * other.m00 + c1 * other.m10 + c2 * other.m20 >> SHIFT;
        this.m11 = c0 * other.m01 + c1 * other.m11 + c2 * other.m21 >> SHIFT;
        this.m12 = c0 * other.m02 + c1 * other.m12 + c2 * other.m22 >> SHIFT;
        this.m13 += c0 * other.m03 + c1 * other.m13 + c2 * other.m23 >> SHIFT;
        c0 = this.m20;
        c1 = this.m21;
        c2 = this.m22;
        this.m20 = c0 * other.m00 + c1 * other.m10 + c2 * other.m20 >> SHIFT;
        this.m21 = c0 * other.m01 + c1 * other.m11 + c2 * other.m21 >> SHIFT;
        this.m22 = c0 * other.m02 + c1 * other.m12 + c2 * other.m22 >> SHIFT;
        this.m23 += c0 * other.m03 + c1 * other.m13 + c2 * other.m23 >> SHIFT;
    }

    /**
     * Overwrites every entry and discards earlier rotation and translation. Angle units are those
     * of FixedMath.sin and cos.
     */
    public final void rotateX(int angle) {
        short sin = FixedMath.sin(angle);
        short cos = FixedMath.cos(angle);
        this.m00 = ONE;
        this.m01 = 0;
        this.m02 = 0;
        this.m10 = 0;
        this.m11 = cos;
        this.m12 = -sin;
        this.m20 = 0;
        this.m21 = sin;
        this.m22 = cos;
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
    }

    public final void rotateY(int angle) {
        short sin = FixedMath.sin(angle);
        short cos = FixedMath.cos(angle);
        this.m00 = cos;
        this.m01 = 0;
        this.m02 = sin;
        this.m10 = 0;
        this.m11 = ONE;
        this.m12 = 0;
        this.m20 = -sin;
        this.m21 = 0;
        this.m22 = cos;
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
    }

    public final void rotateZ(int angle) {
        short sin = FixedMath.sin(angle);
        short cos = FixedMath.cos(angle);
        this.m00 = cos;
        this.m01 = -sin;
        this.m02 = 0;
        this.m10 = sin;
        this.m11 = cos;
        this.m12 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.m22 = ONE;
        this.m03 = 0;
        this.m13 = 0;
        this.m23 = 0;
    }

    /**
     * Right-multiplies by a fresh X rotation, so it turns about the current matrix's own axes.
     */
    public final void mulRotateX(int angle) {
        Matrix3D rotation = new Matrix3D();
        rotation.rotateX(angle);
        rotation.m03 = 0;
        rotation.m13 = 0;
        rotation.m23 = 0;
        this.mul(rotation);
    }

    public final void mulRotateY(int angle) {
        Matrix3D rotation = new Matrix3D();
        rotation.rotateY(angle);
        rotation.m03 = 0;
        rotation.m13 = 0;
        rotation.m23 = 0;
        this.mul(rotation);
    }

    public final void mulRotateZ(int angle) {
        Matrix3D rotation = new Matrix3D();
        rotation.rotateZ(angle);
        rotation.m03 = 0;
        rotation.m13 = 0;
        rotation.m23 = 0;
        this.mul(rotation);
    }

    /**
     * Rotation only: translation is ignored, and each result is floored by the arithmetic shift.
     * With the identity matrix, (-4096, 0, 0) gives -4096 * 16384 >> 14 = -4096 for x.
     */
    public final void transform( Vector3D in,  Vector3D out) {
        int x = in.x;
        int y = in.y;
        int z = in.z;
        out.x = x * this.m00 + y * this.m01 + z * this.m02 >> SHIFT;
        out.y = x * this.m10 + y * this.m11 + z * this.m12 >> SHIFT;
        out.z = x * this.m20 + y * this.m21 + z * this.m22 >> SHIFT;
    }

    /**
     * The offset is rotated by the 3x3 part before it is added to the translation column, so it
     * moves along the matrix's own axes.
     */
    public final void translate( int x,  int y,  int z) {
        int c0 = this.m00;
        int c1 = this.m01;
        int c2 = this.m02;
        this.m03 += c0 * x + c1 * y + c2 * z >> SHIFT;
        c0 = this.m10;
        c1 = this.m11;
        c2 = this.m12;
        this.m13 += c0 * x + c1 * y + c2 * z >> SHIFT;
        c0 = this.m20;
        c1 = this.m21;
        c2 = this.m22;
        this.m23 += c0 * x + c1 * y + c2 * z >> SHIFT;
    }

    /**
     * Copies the twelve entries unchanged, so they keep this class's 16384 scale.
     */
    public final void store( AffineTrans trans) {
        trans.m00 = this.m00;
        trans.m01 = this.m01;
        trans.m02 = this.m02;
        trans.m03 = this.m03;
        trans.m10 = this.m10;
        trans.m11 = this.m11;
        trans.m12 = this.m12;
        trans.m13 = this.m13;
        trans.m20 = this.m20;
        trans.m21 = this.m21;
        trans.m22 = this.m22;
        trans.m23 = this.m23;
    }

    /**
     * Unlike transform, this adds FixedMath.ROUNDING before the shift and then adds the
     * translation column.
     */
    public final void transformPoint( Vector3D in,  Vector3D out) {
        out.x = (in.x * this.m00 + in.y * this.m01 + in.z * this.m02 + FixedMath.ROUNDING >> SHIFT) + this.m03;
        out.y = (in.x * this.m10 + in.y * this.m11 + in.z * this.m12 + FixedMath.ROUNDING >> SHIFT) + this.m13;
        out.z = (in.x * this.m20 + in.y * this.m21 + in.z * this.m22 + FixedMath.ROUNDING >> SHIFT) + this.m23;
    }
}
