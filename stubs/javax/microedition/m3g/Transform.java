/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Transform {

    /** Row-major 4x4 matrix. */
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    /**
     * Package-private here, unlike the public M3G setIdentity, as is set(Transform) below.
     */
    void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    void set(Transform transform) {
        set(transform.m);
    }

    /** this = this * other */
    public void postMultiply(Transform other) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * other.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        set(r);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4] *= sx;
            m[row * 4 + 1] *= sy;
            m[row * 4 + 2] *= sz;
        }
    }

    /** this = this * rotation of angle degrees about the axis (ax, ay, az). */
    void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // Package-private here, unlike M3G. A zero-length axis with a nonzero angle returns
        // silently here, where M3G throws IllegalArgumentException.
        if (angle == 0.0F || length == 0.0F) {
            return;
        }
        ax /= length;
        ay /= length;
        az /= length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0F - c;
        Transform r = new Transform();
        r.set(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0.0F,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0.0F,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F});
        postMultiply(r);
    }

    /** Gauss-Jordan elimination with partial pivoting. */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0) {
                throw new ArithmeticException("singular matrix");
            }
            for (int k = 0; k < 4; k++) {
                double swap = a[col * 4 + k];
                a[col * 4 + k] = a[pivot * 4 + k];
                a[pivot * 4 + k] = swap;
                swap = inv[col * 4 + k];
                inv[col * 4 + k] = inv[pivot * 4 + k];
                inv[pivot * 4 + k] = swap;
            }
            double scale = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= scale;
                inv[col * 4 + k] /= scale;
            }
            for (int row = 0; row < 4; row++) {
                double factor = a[row * 4 + col];
                if (row != col && factor != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        inv[row * 4 + k] -= factor * inv[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /** Multiplies each 4-component column vector in the array by this matrix, in place. */
    public void transform(float[] vectors) {
        // A length that is not a multiple of four leaves the trailing elements untouched here,
        // where M3G throws IllegalArgumentException.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float[] r = new float[4];
            for (int row = 0; row < 4; row++) {
                r[row] = m[row * 4] * vectors[v] + m[row * 4 + 1] * vectors[v + 1]
                        + m[row * 4 + 2] * vectors[v + 2] + m[row * 4 + 3] * vectors[v + 3];
            }
            System.arraycopy(r, 0, vectors, v, 4);
        }
    }
}
