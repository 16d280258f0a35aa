/**
 * Fixed-point CORDIC support. The static initializer fills tables of atan and atanh of 2^-i,
 * scaled by 2^29, by evaluating their power series. normalize scales an (x, y, angle) vector so
 * its largest magnitude reaches bit 28. cordicRotate then runs thirty vectoring steps over the
 * arctangent table. Callers pass the same array to normalize and then to cordicRotate, with the
 * angle slot set to zero.
 */
public final class Cordic {

    public static int[] atanTable = new int[30];

    public static int[] atanhTable = new int[30];

    static
    {
        // These are the highest series indices needed for x = 2^-i; for smaller x the higher odd
        // powers drop below one unit at 29 fraction bits.
        int[] seriesLengths={0,27,14,9,7,5,4,4,3,3,3};
        int[] coefficients=new int[28];

        // Odd coefficients 1/k of the power series x + x^3/3 + x^5/5 + ...
        int index;
        for(index=0;index<=13;++index){
            coefficients[2*index]=0;
            // These are 1/(2k+1) scaled by 2^29: quotientBits(1, 29) gives 1 << 29, and
            // quotientBits(3, 29) gives about 2^29 / 3.
            coefficients[2*index+1]=quotientBits(2*index+1, 29);
        }

        for(index=0;index<=10;++index){
            atanhTable[index]=evalSeries(-index, seriesLengths[index], coefficients);
        }

        atanTable[0]=421657428;

        // Alternating the signs of the odd terms turns the atanh series into atan
        for(index=1;index<=7;++index){
            coefficients[4*index-1]=-coefficients[4*index-1];
        }

        for(index=1;index<=10;++index){
            atanTable[index]=evalSeries(-index, seriesLengths[index], coefficients);
        }

        for(index=11;index<=29;++index){
            // From i = 11 on, the x^3/3 term is below one unit, so both functions equal their
            // argument and each entry is 1 << (29 - i).
            atanTable[index]= atanhTable[index]=(int)(1L<<29-index);
        }

    }

    /**
     * Shifts all three components so that the highest set bit of the largest
     * magnitude ends up at bit 28.
     */
    public static void normalize(int[] vector) {
        int bits = (vector[0] >= 0 ? vector[0] : -vector[0]) | (vector[1] >= 0 ? vector[1] : -vector[1]) | (vector[2] >= 0 ? vector[2] : -vector[2]);
        int highBit = 0;

        if ((bits & -65536) != 0)
        {
            highBit += 16;
        }

        if ((bits & (65280 << highBit)) != 0)
        {
            highBit += 8;
        }

        if ((bits & (240 << highBit)) != 0)
        {
            highBit += 4;
        }

        if ((bits & (12 << highBit)) != 0)
        {
            highBit += 2;
        }

        if ((bits & (2 << highBit)) != 0)
        {
            ++highBit;
        }

        // Example: bits = 5 finds highBit 2, so all three components shift left by 26; a zero
        // vector stays zero.
        int shift = 28 - highBit;
        if (shift > 0)
        {
            vector[0] <<= shift;
            vector[1] <<= shift;
            vector[2] <<= shift;
        }
        else if (shift < 0)
        {
            shift = -shift;
            vector[0] >>= shift;
            vector[1] >>= shift;
            vector[2] >>= shift;
        }

    }

    /**
     * Long division of 1 by divisor yields bits + 1 quotient bits, rounded up when the final
     * remainder is at least half the divisor.
     */
    private static int quotientBits(int divisor, int bits) {
        int remainder = 1;
        int quotient = 0;

        for(int bit = 0; bit <= bits; ++bit) {
            quotient *= 2;
            if (remainder >= divisor) {
                ++quotient;
                remainder -= divisor;
            }

            remainder *= 2;
        }

        if (remainder >= divisor) {
            ++quotient;
        }

        return quotient;
    }

    private static int evalSeries(int shift, int last, int[] coefficients) {
        int sum = 0;

        for(int term = last; term >= 0; --term) {
            // Horner's rule with x = 2^shift: the result is the sum of coefficients[t] * x^t, with
            // right shifts truncating toward minus infinity.
            sum = (shift < 0 ? sum >> -shift : sum << shift) + coefficients[term];
        }

        return sum;
    }

    /**
     * Vectoring mode: drives vector[1] toward zero and accumulates the angle in vector[2].
     */
    public static void cordicRotate(int[] vector) {

        for(int step = 0; step <= 29; ++step) {
            // Both shifts are read before the step updates anything, so x and y are rotated from
            // the same old values.
            int xShifted = vector[0] >> step;
            int yShifted = vector[1] >> step;
            int angle = atanTable[step];
            vector[0] -= vector[1] >= 0 ? -yShifted : yShifted;
            vector[2] -= vector[1] >= 0 ? -angle : angle;
            vector[1] += vector[1] >= 0 ? -xShifted : xShifted;
        }

    }
}
