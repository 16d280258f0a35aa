/*
 * Checks AngleMath.atan2 against Math.atan2 in fixed point, where 65536 stands for 1.0, for points
 * in all four quadrants and on the four axes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AngleMathTest {

    private static final double ONE = 65536.0;

    private static void check(double y, double x) {
        int expected = (int) Math.round(Math.atan2(y, x) * ONE);
        // Inputs are truncated to fixed point, and the result may lie within 8 units (about
        // 0.00012 radians) of the rounded reference.
        assertEquals("atan2(" + y + ", " + x + ")", expected, AngleMath.atan2((int) (y * ONE), (int) (x * ONE)), 8);
    }

    @Test
    public void atan2MatchesMathInEveryQuadrant() {
        check(1.0, 2.0);
        check(3.5, -0.25);
        check(-0.75, -4.0);
        check(-2.0, 0.125);
        check(100.0, 99.0);
    }

    @Test
    public void atan2OnTheAxes() {
        check(0.0, 5.0);
        check(0.0, -5.0);
        check(5.0, 0.0);
        check(-5.0, 0.0);
    }
}
