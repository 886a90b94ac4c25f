/*
 * Checks the point and series ops of mymath.exe. run stores values from slot 10 and sets the start
 * and the count before calling the op. Some tests instead put points of four values from slot 1,
 * or a second series ten places on through nser[34]. Op 50 covers several tasks, chosen by
 * nser[11], from running means to peaks and projections.
 */
package com.mirovio;

import static com.mirovio.Shared.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** mymath ops 38-40, 42, 43 and 45-50. */
public class MathPointTest
{
    @Before
    public void setUp() { Shared.reset(); }


    /** Puts v at 10, sets nser[9], nser[10] = n and runs op. */
    static void run(int op, int n, double... v)
    {
        Shared.da(10, v);
        mi.nser[9] = 10;
        mi.nser[10] = n;
        mymath.exe(op, null);
    }

    @Test
    public void movePointsByVelocity()
    {
        Shared.da(1, 0, 0, 1, 2, 5, 5, -1, 0);
        mi.rl[40] = 2;
        mymath.exe(38, null);
        // Two points of four values (x, y, vx, vy) from da[1]; each moves by its velocity once:
        // (0,0) by (1,2) to (1,2), and (5,5) by (-1,0) to (4,5). rl[40] equals the point count
        // here and in the next two tests.
        eq(d(1, 2, 1, 2, 4, 5, -1, 0), at(1, 8));
    }

    @Test
    public void collisionSeparatesAndSwapsNormalVelocity()
    {
        Shared.da(1, 20, 20, 0, 0, 0, 0, 1, 0, 1, 0, -1, 0);
        mi.rl[40] = 3;
        mi.rl[30] = 2;
        mymath.exe(39, null);
        // The points at (0,0) and (1,0), 1 apart and so closer than rl[30] = 2, swap their x
        // velocities, and the second is pushed from x = 1 to x = 3; the point at (20,20) is
        // untouched.
        eq(d(20, 20, 0, 0, 0, 0, -1, 0, 3, 0, 1, 0), at(1, 12));
    }

    @Test
    public void reflectionOnFirstSegmentHit()
    {
        Shared.da(1, 5, -0.2, 1, 1, 10.2, 5, -1, 0);
        Shared.da(20, 0, 0, 10, 0, 10, 10);  // polyline of two segments
        mi.rl[37] = 20;
        mi.rli[95] = 2;
        mi.rl[30] = 1;
        mi.rl[40] = 2;
        mymath.exe(40, null);
        // The velocity part normal to the segment that is hit is reversed: vy 1 becomes -1 on the
        // segment along y = 0 and vx -1 becomes 1 on the one along x = 10, and each point ends 0.5
        // outside its segment.
        eq(d(5, -0.5, 1, -1, 10.5, 5, 1, 0), at(1, 8));
    }

    @Test
    public void complexMultiplyAndDivide()
    {
        mi.nser[34] = 4;
        run(42, 2, 1, 2, 0, 1, 3, 4, 2, 0);
        // With the second factors 4 places on: (1+2i)(3+4i) = -5+10i and i*2 = 2i.
        eq(d(-5, 10, 0, 2), at(10, 4));
        mi.nser[34] = 2;
        run(43, 1, 2, 4, 1, 1);
        // (2+4i)/(1+i) = (2+4i)(1-i)/2 = (6+2i)/2 = 3+i.
        eq(d(3, 1), at(10, 2));
    }

    @Test
    public void nextPointBothWaysFromSeeds()
    {
        Shared.da(20, 2, 2, 2, 2, 2);
        mi.nser[34] = 10;
        mi.nser[7] = 2;
        run(45, 5, 7, 1, 4);
        // The seeds 1, 4 at 1-based positions 2, 3 are extended with the second difference 2: 0
        // before them, 9 and 16 after, and the 7 is overwritten.
        eq(d(0, 1, 4, 9, 16), at(10, 5));
    }

    @Test
    public void derivatives()
    {
        mi.nser[34] = 10;
        Shared.da(20, 0, 1, 4, 9, 16);
        run(46, 5);
        // Central differences of the squares give (4-0)/2 = 2, (9-1)/2 = 4 and (16-4)/2 = 6, with
        // copies at the ends; for the cubes the second differences are 0-2+8 = 6, 1-16+27 = 12 and
        // 8-54+64 = 18.
        eq(d(2, 2, 4, 6, 6), at(10, 5));
        Shared.da(20, 0, 1, 8, 27, 64);
        run(47, 5);
        eq(d(6, 6, 12, 18, 18), at(10, 5));
    }

    @Test
    public void histogramClampsToEndBins()
    {
        Shared.da(20, 7, 7, 7);
        mi.nser[7] = 3;
        mi.nser[23] = 20;
        run(48, 5, 2.7, -1, 0.5, 9, 1);
        // The 7s stored beforehand are replaced, so the bins start from 0, and -1 and 9 are
        // counted in the end bins.
        eq(d(2, 1, 2), at(20, 3));
    }

    @Test
    public void trapezoidFromStartValue()
    {
        Shared.da(20, 1, 3, 5);
        mi.nser[34] = 10;
        run(49, 3, 10);
        // The running trapezoid sums from 10: 10 + (1+3)/2 = 12, then 12 + (3+5)/2 = 16.
        eq(d(10, 12, 16), at(10, 3));
    }

    @Test
    public void normToOne()
    {
        mi.nser[11] = 1;
        mi.nser[20] = 1;
        run(50, 3, 0.8, 1.0, 1.4);
        eq(d(0.7, 1, 1.3), at(10, 3));
    }

    @Test
    public void runningMeanPerRow()
    {
        mi.nser[11] = 2;
        mi.nser[21] = 7;
        mi.nser[22] = 2;
        run(50, 3, 0, 0, 3, 0, 0, 6, 0, 6, 0, 0, 0, 0, 0, 0);
        // Runs of 7, window 3: (0+0+3)/3 = 1 up to (0+0+6)/3 = 2, with the ends held, and in the
        // second run 6 at the start gives 2, 2 and then zeros.
        eq(d(1, 1, 1, 1, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0), at(10, 14));
    }

    /** A replaced spike leaves the running sum as it came in, so a later one is replaced right. */
    @Test
    public void spikesReplacedByNeighbourMean()
    {
        mi.nser[11] = 2;
        mi.nser[21] = 9;
        mi.nser[22] = 1;
        mi.nser[20] = 5;
        run(50, 3, 1, 1, 10, 1, 1, 1, 10, 1, 1);
        eq(d(1, 1, 1, 1, 1, 1, 1, 1, 1), at(10, 9));
    }

    @Test
    public void largestPeaks()
    {
        mi.nser[11] = 3;
        run(50, 6, 5, 1, 7, 3, 9, 2);
        // Mode 3 gives the peaks 5, 7, 9 as pairs of 0-based position and value, written from
        // da[1].
        eq(d(0, 5, 2, 7, 4, 9), at(1, 6));
        mi.nser[11] = 4;
        mi.nser[7] = 4;
        run(50, 6, 5, 1, 7, 3, 9, 2);
        // Mode 4 with nser[7] = 4 lists the four largest values 9, 7, 5, 3 in descending order,
        // whether or not they are peaks.
        eq(d(4, 9, 2, 7, 0, 5, 3, 3), at(1, 8));
        mi.nser[7] = 3;
        run(50, 3, 5, 5, 7);
        // Of the equal values 5, 5, the one at the earlier position comes first.
        eq(d(2, 7, 0, 5, 1, 5), at(1, 6));
        mi.nser[11] = 3;
        run(50, 4, 5, 2, 5, 7);
        eq(d(2, 5, 0, 5, 3, 7), at(1, 6));
    }

    @Test
    public void smoothRowsQuarterHalfQuarter()
    {
        mi.nser[11] = 5;
        mi.nser[21] = 5;
        mi.nser[22] = 2;
        run(50, 0, 0, 4, 0, 0, 8, 4, 0, 0, 0, 0);
        // Weights 1/4, 1/2, 1/4 inside each run of 5 with the ends copied: (0+8+0)/4 = 2 and
        // (4+0+0)/4 = 1, and in the second run (4+0+0)/4 = 1.
        eq(d(2, 2, 1, 2, 2, 1, 1, 0, 0, 0), at(10, 10));
    }

    @Test
    public void projectionsOfSquare()
    {
        for (int i=0; i<16; i++) mi.da[10+i] = i;
        mi.nser[11] = 6;
        mi.nser[7] = 30;
        run(50, 4);
        // For 0..15 as 4 x 4, the result holds the row and the column with 0-based index 2, then
        // the diagonal 0, 5, 10, 15 and the anti-diagonal 12, 9, 6, 3, then four more values.
        eq(d(8, 9, 10, 11, 2, 6, 10, 14, 0, 5, 10, 15, 12, 9, 6, 3, 9, 14, 6, 9), at(30, 20));
    }

    @Test
    public void atan()
    {
        mi.nser[11] = 7;
        run(50, 2, 0, 1);
        eq(d(0, Math.PI/4), at(10, 2));
    }
}
