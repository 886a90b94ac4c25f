/*
 * Checks the array ops of mymath.exe. Each test stores a short series with Shared.da, runs one op
 * through exe, which sets the start and the count, and compares the same slots, or results stored
 * right after them, with eq. Some ops also read settings from nser, rl or rli slots set
 * beforehand.
 */
package com.mirovio;

import static com.mirovio.Shared.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** mymath ops 2-21 on small arrays at da[10]. */
public class MathArrayTest
{
    @Before
    public void setUp() { Shared.reset(); }

    static void exe(int op, int n) { mi.nser[9] = 10; mi.nser[10] = n; mymath.exe(op, null); }

    /** Puts v at 10, runs op over them and returns them. */
    static double[] run(int op, double... v)
    {
        Shared.da(10, v);
        exe(op, v.length);
        // The result is read from where the input was put, so these ops are expected to work in
        // place.
        return at(10, v.length);
    }

    @Test
    public void sortKeepsOriginalPositions()
    {
        mi.nser[11] = 1;
        eq(d(1, 2, 3, 5), run(2, 3, 5, 1, 2));
        // 3, 5, 1, 2 sorted gives 1, 2, 3, 5, and ia[1..4] = 3, 4, 1, 2 holds the 1-based position
        // each sorted value came from.
        assertArrayEquals(new int[]{3, 4, 1, 2}, Arrays.copyOfRange(mi.ia, 1, 5));
    }

    @Test
    public void sortDescendingOrOnlyResetPermutation()
    {
        mi.nser[11] = 2;
        eq(d(5, 3, 2, 1), run(2, 3, 5, 1, 2));
        // In descending order 5 came from position 2, 3 from 1, 2 from 4 and 1 from 3.
        assertArrayEquals(new int[]{2, 1, 4, 3}, Arrays.copyOfRange(mi.ia, 1, 5));
        mi.nser[11] = 0;
        // With nser[11] = 0 the values stay as given and only the permutation is reset to 1, 2, 3,
        // 4.
        eq(d(3, 5, 1, 2), run(2, 3, 5, 1, 2));
        assertArrayEquals(new int[]{1, 2, 3, 4}, Arrays.copyOfRange(mi.ia, 1, 5));
    }

    @Test
    public void transpose()
    {
        mi.nser[21] = 2;
        mi.nser[22] = 3;
        // Reading 1..6 as three runs of two, (1,2)(3,4)(5,6), the result is two runs of three,
        // (1,3,5)(2,4,6).
        eq(d(1, 3, 5, 2, 4, 6), run(3, 1, 2, 3, 4, 5, 6));
    }

    @Test
    public void columnStatsAndRescale()
    {
        mi.nser[21] = 2;
        mi.nser[22] = 2;
        // The runs are (1,3) and (5,5); the first is rescaled as (v-1)/(3-1) to 0 and 1, while the
        // second has its maximum equal to its minimum.
        eq(d(0, 1, 5, 5), run(4, 1, 3, 5, 5));  // the constant column stays
        eq(d(1, 5, 3, 5, 2, 5), at(14, 6));      // minima, maxima, means
        mi.nser[11] = 1;
        eq(d(1, 3, 5, 5), run(4, 1, 3, 5, 5));
    }

    @Test
    public void rowAndColumnSums()
    {
        mi.nser[21] = 2;
        mi.nser[22] = 3;
        run(5, 1, 2, 3, 4, 5, 6);
        // For runs (1,2)(3,4)(5,6) the sums across runs at each place are 1+3+5 = 9 and 2+4+6 =
        // 12, then come each run's sum 3, 7, 11 and the total 21, all placed after the six inputs.
        eq(d(9, 12, 3, 7, 11, 21), at(16, 6));
    }

    @Test
    public void sumsOnlyTotalOrOnlyColumns()
    {
        mi.nser[21] = 2;
        mi.nser[22] = 3;
        mi.nser[41] = 1;
        run(5, 1, 2, 3, 4, 5, 6);
        // nser[41] = 1 keeps only 9, 12 and the total, and the fourth slot stays 0.
        eq(d(9, 12, 21, 0), at(16, 4));
        Shared.reset();
        mi.nser[21] = 2;
        mi.nser[22] = 3;
        mi.nser[41] = 2;
        run(5, 1, 2, 3, 4, 5, 6);
        eq(d(3, 7, 11, 21), at(16, 4));
    }

    @Test
    public void constLinearAddMulUnsignedByte()
    {
        mi.rl[29] = 2;
        mi.rl[30] = 3;
        // With rl[29] = 2 and rl[30] = 3: op 6 fills with 2, op 7 gives 2 + 3i, op 9 adds 2, op 10
        // multiplies by 2, and op 11 adds 256 to negatives, so -1 gives 255 and -300 gives -44.
        eq(d(2, 2), run(6, 0, 0));
        eq(d(2, 5, 8), run(7, 0, 0, 0));
        eq(d(3, 1), run(9, 1, -1));
        eq(d(2, -4), run(10, 1, -2));
        eq(d(255, 5, -44), run(11, -1, 5, -300));
    }

    @Test
    public void gaussHalfAtHalfWidth()
    {
        mi.rl[28] = 0.5;  // argument 0, 0.5, 1 around 0.5, full width 1
        mi.rl[29] = 0.5;
        mi.rl[30] = 1;
        // The inputs 9 are overwritten; each result depends only on the index.
        assertArrayEquals(d(0.5, 1, 0.5), run(8, 9, 9, 9), 1e-6);
    }

    @Test
    public void dotProduct()
    {
        mi.nser[34] = 3;
        Shared.da(10, 1, 2, 3, 4, 5, 6);
        exe(12, 3);
        // With nser[34] = 3 the second vector starts three places after the first: 1*4 + 2*5 + 3*6
        // = 32.
        assertEquals(32, mi.rl[29], 1e-12);
    }

    @Test
    public void addAndMultiplyArrays()
    {
        mi.nser[34] = 2;
        Shared.da(10, 1, 2, 10, 20);
        exe(13, 2);
        eq(d(11, 22), at(10, 2));
        Shared.da(10, 1, 2);
        // Op 13 leaves 10, 20 in place, so op 14 multiplies the new 1, 2 by them.
        exe(14, 2);
        eq(d(10, 40), at(10, 2));
    }

    @Test
    public void cutToBounds()
    {
        mi.rli[48] = 0;
        mi.rli[103] = 1;
        eq(d(0, 0.5, 1), run(15, -1, 0.5, 2));
    }

    @Test
    public void cutWithCrossedBoundsGivesUpper()
    {
        mi.rli[48] = 2;
        mi.rli[103] = 1;
        // With the lower bound 2 above the upper bound 1, -1 and 5 both end at 1.
        eq(d(1, 1), run(15, -1, 5));
    }

    @Test
    public void elementwise()
    {
        eq(d(1, Math.E), run(16, 0, 1));
        eq(d(0, 1), run(17, 1, Math.E));
        eq(d(0, 1), run(18, 0, Math.PI/2));
        eq(d(1, -1), run(19, 0, Math.PI));
        mi.rl[29] = 2;
        eq(d(9, 4), run(20, 3, -2));
        // Op 21 rounds down, so 1.5 gives 1 and -1.5 gives -2.
        eq(d(1, -2), run(21, 1.5, -1.5));
    }

    @Test
    public void nothingRunsAfterAnError()
    {
        mi.err = true;
        mi.rl[29] = 2;
        // With the error flag already set, op 6 leaves the 7 instead of filling in 2.
        eq(d(7), run(6, 7));
    }
}
