/*
 * Checks the mymath.exe grid, series and file ops. Tests store grids in slots from 10 with
 * Shared.da, or write sample files into a temporary folder, and name the input and output with
 * Shared.sss. They set sizes and options in nser and rl and then compare the output slots or
 * files. The helpers grid, spline, flip and samples each set up one layout, which the tests below
 * share.
 */
package com.mirovio;

import static com.mirovio.Shared.*;
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.function.IntBinaryOperator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** mymath ops 23-26, 28-33, 41 and 44. */
public class MathGridTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() { Shared.reset(); }


    @Test
    public void filterMultipliesAndDivides()
    {
        mi.nser[9] = 10;
        mi.nser[21] = 1;
        Shared.da(10, 1, 2, 3, 4);
        mymath.exe(23, null);
        // (1+2i)(3+4i) = 3 + 4i + 6i - 8 = -5 + 10i is written over the first pair; the second
        // pair 3, 4 stays, and op 24 then divides by it.
        eq(d(-5, 10), at(10, 2));
        Shared.da(10, 1, 2);
        mi.rl[31] = 5;  // (1+2i)(3-4i)/(25+25)
        mymath.exe(24, null);
        eq(d(0.22, 0.04), at(10, 2));
    }

    /** Grid izx x izy over [xs] x [ys] to nx x ny points over [xo] x [yo]: params at 0. */
    static void grid(int izx, int izy, int nx, int ny, double... p)
    {
        Shared.da(0, p);
        mi.nser[9] = 10;
        mi.nser[21] = izx;
        mi.nser[22] = izy;
        mi.nser[14] = nx;
        mi.nser[15] = ny;
        // The input grid is read from da[10] and the result goes to da[30].
        mi.nser[23] = 30;
    }

    @Test
    public void resampleHere()
    {
        grid(3, 2, 5, 1, 0, 2, 0, 1, 0, 2, 0.5, 0.5);
        Shared.da(10, 0, 1, 2, 10, 11, 12);
        Shared.sss(28, "here");
        Shared.sss(70, "here");
        mymath.exe(25, null);
        // The input rows are 0, 1, 2 at y = 0 and 10, 11, 12 at y = 1; at y = 0.5 they average to
        // 5, 6, 7 at x = 0, 1, 2, and the five points half a unit apart add 5.5 and 6.5 between
        // them.
        eq(d(5, 5.5, 6, 6.5, 7), at(30, 5));
    }

    @Test
    public void resampleFloatFiles() throws IOException
    {
        grid(2, 2, 3, 1, 0, 1, 0, 1, 0, 1, 0.5, 0.5);
        DataOutputStream o = new DataOutputStream(new FileOutputStream(tmp.newFile("in")));
        // DataOutputStream writes big-endian floats, so the 2 x 2 input has rows 0, 2 and 4, 6.
        for (float f : new float[]{0, 2, 4, 6}) o.writeFloat(f);
        o.close();
        Shared.sss(28, "in");
        Shared.sss(70, "out");
        mymath.exe(25, tmp.getRoot().getPath());
        DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "out")));
        float[] got = {in.readFloat(), in.readFloat(), in.readFloat()};
        // read() returns -1, which shows the output holds exactly three floats.
        assertEquals(-1, in.read());
        in.close();
        // At y = 0.5: x = 0 gives (0+4)/2 = 2, x = 1 gives (2+6)/2 = 4, and x = 0.5 gives 3.
        assertArrayEquals(new float[]{2, 3, 4}, got, 1e-6f);
    }

    @Test
    public void resampleFillsOutsideWithMeanOrValue()
    {
        grid(2, 1, 4, 1, 0, 1, 0, 0, -1, 2, 0, 0);
        Shared.da(10, 1, 3);
        Shared.sss(28, "here");
        Shared.sss(70, "here");
        mymath.exe(25, null);
        // Outputs at x = -1, 0, 1, 2 over the input x 0..1 with values 1, 3: -1 and 2 lie outside
        // and get the mean 2.
        eq(d(2, 1, 3, 2), at(30, 4));
        mi.nser[41] = 1;
        mi.rl[29] = -7;
        mymath.exe(25, null);
        // With nser[41] = 1 the outside points take rl[29] = -7 instead.
        eq(d(-7, 1, 3, -7), at(30, 4));
    }

    @Test
    public void interpolateSeriesHeldAtEnds()
    {
        Shared.da(0, -1, 4);
        Shared.da(10, 0, 1, 3, 0, 10, 30, 5, 5, 1);  // abscissae, then two series
        mi.nser[9] = 13;
        mi.nser[21] = 3;
        mi.nser[22] = 2;
        mi.nser[14] = 6;
        mi.nser[7] = 20;
        mymath.exe(26, null);
        // Six unit steps from -1 to 4 over the abscissae 0, 1, 3: the series 0, 10, 30 gives 0, 0,
        // 10, 20, 30, 30 and 5, 5, 1 gives 5, 5, 5, 3, 1, 1, with values beyond the ends held.
        eq(d(0, 0, 10, 20, 30, 30, 5, 5, 5, 3, 1, 1), at(20, 12));
    }

    /** Knots x at 10, ordinates y after them, nout results after those. */
    static double[] spline(double[] x, double[] y, int nout)
    {
        Shared.da(10, x);
        Shared.da(10+x.length, y);
        mi.nser[9] = 10+x.length;
        mi.nser[21] = x.length;
        mi.nser[22] = 1;
        mi.nser[38] = nout;
        mymath.exe(28, null);
        // The results start right after the ordinates, at 10 + 2n.
        return at(10+2*x.length, nout);
    }

    @Test
    public void splineReproducesCubic()
    {
        double[] want = new double[9];
        for (int i=0; i<9; i++) want[i] = Math.pow(0.5*i, 3)-2*0.5*i;
        // y = x^3 - 2x at 0, 1, 2, 4; the nine outputs at half steps from 0 to 4 must match the
        // cubic.
        eq(want, spline(d(0, 1, 2, 4), d(0, -1, 4, 56), 9));
    }

    /** The tridiagonal solve runs for 3 knots too. */
    @Test
    public void splineOnThreeKnotsGivesParabola()
    {
        eq(d(0, 0.25, 1, 2.25, 4), spline(d(0, 1, 2), d(0, 1, 4), 5));
    }

    @Test
    public void splineOnTwoKnotsIsLineOnOneAnError()
    {
        // Two knots give the straight line through (0, 1) and (2, 5) at 0, 1, 2.
        eq(d(1, 3, 5), spline(d(0, 2), d(1, 5), 3));
        assertFalse(mi.err);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream e = System.err;
        System.setErr(new PrintStream(b));
        // System.err is put back in finally even if the call throws.
        try { spline(d(0), d(1), 3); } finally { System.setErr(e); }
        assertTrue(mi.err);
        assertEquals("error 60", b.toString().trim());
    }

    static double[] flip(int mode)
    {
        Shared.da(10, 1, 2, 3, 4, 5, 6);
        mi.nser[9] = 10;
        mi.nser[21] = 3;
        mi.nser[22] = 2;
        mi.nser[11] = mode;
        mymath.exe(29, null);
        return at(10, 6);
    }

    @Test
    public void flipBothXOrY()
    {
        // Reading 1..6 as runs (1,2,3)(4,5,6): mode 0 reverses everything, mode 1 reverses inside
        // each run, and mode 2 swaps the runs.
        eq(d(6, 5, 4, 3, 2, 1), flip(0));
        eq(d(3, 2, 1, 6, 5, 4), flip(1));
        eq(d(4, 5, 6, 1, 2, 3), flip(2));
    }

    /** A file of nx x ny 2-byte samples v(i, j) after a 4-byte header, named in sss. */
    void samples(boolean big, int nx, int ny, IntBinaryOperator v) throws IOException
    {
        DataOutputStream o = new DataOutputStream(new FileOutputStream(tmp.newFile("s")));
        // A 4-byte header comes first, then the rows with j outer and i inner; Short.reverseBytes
        // turns each sample little-endian when big is false.
        o.writeInt(-1);
        for (int j=0; j<ny; j++)
            for (int i=0; i<nx; i++)
                o.writeShort(big ? v.applyAsInt(i, j) : Short.reverseBytes((short)v.applyAsInt(i, j)));
        o.close();
        Shared.sss(28, "s");
        // nser[10] = 4 equals the header length, nser[12] and nser[13] give the grid size, and
        // nser[39] is 0 for big-endian and 1 for little-endian, as written above.
        mi.nser[10] = 4;
        mi.nser[12] = nx;
        mi.nser[13] = ny;
        mi.nser[39] = big ? 0 : 1;
    }

    @Test
    public void peakWidthsAndProfiles() throws IOException
    {
        // 1000 at (6, 6), 600 beside it in x, 800 in y; stored +10, background 5 clips to 0
        samples(true, 13, 13, (i, j) -> i == 6 && j == 6 ? 1010
            : j == 6 && Math.abs(i-6) == 1 ? 610 : i == 6 && Math.abs(j-6) == 1 ? 810 : 5);
        mi.nser[19] = 10;
        mi.nser[9] = 100;
        mi.nser[41] = 3;
        mymath.exe(30, tmp.getRoot().getPath());
        eq(d(6, 6, 1000, 4-1000/600.0, 4-1000/800.0, 4+500/600.0, 4+500/800.0), at(100, 7));
        // Each profile is its length 7 followed by the seven values through the peak, first along
        // x and then along y, with the background at 0.
        eq(d(7, 0, 0, 600, 1000, 600, 0, 0, 7, 0, 0, 800, 1000, 800, 0, 0), at(107, 16));
    }

    @Test
    public void windowCutAtEdges() throws IOException
    {
        samples(false, 4, 3, (i, j) -> 1000+10*j+i);
        mi.nser[9] = 10;
        mi.nser[16] = 3;
        mi.nser[17] = 2;
        mi.nser[14] = 5;
        mi.nser[15] = 2;
        mymath.exe(31, tmp.getRoot().getPath());
        // Values 1000+10j+i: a 5 x 2 window from column 3, row 2 (1-based) is cut to the 2 x 2
        // values inside the 4 x 3 grid and packed, and the next slot is expected to hold 0.
        eq(d(1012, 1013, 1022, 1023, 0), at(10, 5));
    }

    @Test
    public void maxRefinedToParabolaVertex()
    {
        for (int i=0; i<6; i++) mi.da[10+i] = 10-(i-2.3)*(i-2.3);
        mi.nser[9] = 10;
        mi.nser[10] = 6;
        // The lowest value, at i = 5, is 10 - 2.7^2 = 2.71; the vertex, at i = 2.3, is 10, or
        // 1-based 3.3.
        mymath.exe(32, null);
        // min, vertex height, 1-based position, width between linear half crossings
        eq(d(2.71, 10, 3.3, 5-2.29/4.4-0.29/3.6), Arrays.copyOfRange(mi.rl, 27, 31));
        Shared.da(10, 10, 9, 8, 7, 6, 5); // a maximum at the first value is not refined
        mymath.exe(32, null);
        eq(d(5, 10, 1), Arrays.copyOfRange(mi.rl, 27, 30));
    }

    @Test
    public void rotateQuarterTurn()
    {
        Shared.da(10, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        mi.nser[9] = 10;
        mi.nser[10] = 3;
        mi.rl[27] = Math.PI/2;
        mymath.exe(33, null);
        // The result goes after the nine inputs, at 19: rows (1,2,3)(4,5,6)(7,8,9) turn into
        // (3,6,9)(2,5,8)(1,4,7).
        eq(d(3, 6, 9, 2, 5, 8, 1, 4, 7), at(19, 9));
    }

    @Test
    public void resolutionRepeatsCentralBlock()
    {
        for (int r=0; r<5; r++) for (int c=0; c<6; c++) mi.da[10+6*r+c] = 10*r+c;
        mi.nser[9] = 10;
        mi.nser[21] = 6;
        mi.nser[22] = 5;
        mi.rl[29] = 2;  // keeps columns 2, 3 and rows 1..3
        mi.rl[30] = 3;
        mymath.exe(41, null);
        // The kept block is repeated over the whole grid: rows 1..3 with period 3, so row 0 takes
        // row 3 and row 4 takes row 1, and columns 2, 3 with period 2.
        int[] row = {3, 1, 2, 3, 1}, col = {2, 3, 2, 3, 2, 3};
        for (int r=0; r<5; r++) for (int c=0; c<6; c++)
            assertEquals(10*row[r]+col[c], mi.da[10+6*r+c], 1e-9);
    }

    @Test
    public void lineProfileZeroOffGrid()
    {
        // 1-based (r, c) goes to 9 + c + 4(r-1), so (1,1) lands at 10.
        for (int r=1; r<=4; r++) for (int c=1; c<=4; c++) mi.da[9+c+4*(r-1)] = 10*r+c;
        // The 9s filled in beforehand show that the points off the grid are written as 0 and not
        // merely left as they were.
        Arrays.fill(mi.da, 40, 45, 9);
        mi.nser[9] = 10;
        mi.nser[21] = 4;
        mi.nser[22] = 4;
        mi.nser[23] = 40;
        mi.nser[7] = 5;
        mi.nser[42] = 3;
        mi.nser[43] = 2;
        mi.nser[40] = 1;
        mymath.exe(44, null);
        // The inner points fall on (1,2), (2,3) and (3,4), which gives 12, 23 and 34.
        eq(d(0, 12, 23, 34, 0), at(40, 5));
    }
}
