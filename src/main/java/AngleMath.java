/**
 * Computes a fixed-point two-argument arc tangent of (y, x) with the CORDIC routines. Points on an
 * axis get fixed constants. Every other quadrant is folded onto x > 0, y > 0 in the shared scratch
 * vector, and vectoring mode accumulates the angle there. Negation, or subtraction from the fixed
 * constant, then unfolds the result. The scratch array is shared by all calls.
 */
public final class AngleMath {


    private static int[] scratch = new int[]{0, 1, 2};

    public static int atan2(int y, int x) {
        int angle = 0;
        if (y == 0) {
            angle = x >= 0 ? 0 : 205887;
        } else if (x == 0) {
            angle = y > 0 ? 102943 : -102943;
        } else if (y > 0) {
            if (x > 0) {
                scratch[0] = x;
                scratch[1] = y;
                scratch[2] = 0;
                Cordic.normalize(scratch);
                Cordic.cordicRotate(scratch);
                // The CORDIC angle is scaled by 2^29, since its table stores 1 << (29 - i) for the
                // small steps; shifting by 13 leaves a 2^16 scale.
                angle = scratch[2] >> 13;
            } else {
                scratch[0] = -x;
                scratch[1] = y;
                scratch[2] = 0;
                Cordic.normalize(scratch);
                Cordic.cordicRotate(scratch);
                angle = 205887 - (scratch[2] >> 13);
            }
        } else if (x > 0) {
            scratch[0] = x;
            scratch[1] = -y;
            scratch[2] = 0;
            Cordic.normalize(scratch);
            Cordic.cordicRotate(scratch);
            angle = -((scratch[2] >> 13));
        } else {
            scratch[0] = -x;
            scratch[1] = -y;
            scratch[2] = 0;
            Cordic.normalize(scratch);
            Cordic.cordicRotate(scratch);
            angle = -205887 + (scratch[2] >> 13);
        }

        return angle;
    }
}
