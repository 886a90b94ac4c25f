/*
 * Checks the mymath.exe ops built on the FFT, the back projection and the axis layout. Helpers put
 * the data with Shared.da, set the nser and rl slots each op reads, run the op and copy the result
 * out. The err helper captures what an op prints to System.err, so error numbers can be compared
 * as text. The back projection test also watches AWT window events to check that a ProgressForm
 * opens and closes.
 */
package com.mirovio;

import static java.awt.event.WindowEvent.WINDOW_CLOSED;
import static java.awt.event.WindowEvent.WINDOW_OPENED;
import static org.junit.Assert.*;

import com.vk.ProgressForm;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The mymath ops built on the fft (22, 27, 36, 37), back projection (34) and axes (35). */
public class MathFftTest
{
    @Before
    public void setUp()
    {
        Shared.reset();
    }

    /** What r reports on System.err. */
    private static String err(Runnable r)
    {
        PrintStream o = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new PrintStream(b));
        // finally puts the old stream back even when r throws, for example on a failed assertion
        // inside it.
        try { r.run(); } finally { System.setErr(o); }
        return b.toString().trim();
    }

    /** Op 22 on the pairs v at da[0], exponent n, mode m, scale s. */
    private static double[] fft(double[] v, int n, int m, double s)
    {
        Shared.da(0, v);
        // Exponent n means 2^|n| complex points as real, imaginary pairs, so n = 2 takes 8
        // doubles; the round trip below shows n = -2 with scale 0.25 undoing n = 2 with scale 1.
        mi.nser[9] = 0; mi.nser[21] = n; mi.nser[41] = m; mi.rl[30] = s;
        mymath.exe(22, null);
        return Arrays.copyOf(mi.da, v.length);
    }

    @Test
    public void fftKnownValuesAndInverse()
    {
        // A spike at k = 1 gives exp(+2 pi i m/4) = i^m.
        assertArrayEquals(new double[] {1, 0, 0, 1, -1, 0, 0, -1},
            fft(new double[] {0, 0, 1, 0, 0, 0, 0, 0}, 2, 1, 1), 1e-12);
        double[] w = {1, 2, -3, 0.5, 4, -1, 0, 7};
        for (int m=0; m<4; m++)
            assertArrayEquals(w, fft(fft(w, 2, m, 1), -2, m, 0.25), 1e-12);
    }

    @Test
    public void fftModesAgree()
    {
        double[] w = {1, 2, -3, 0.5, 4, -1, 0, 7, 2, 2, 1, -1, 0, 0, 5, 3};
        for (int n : new int[] {3, -3}) {
            // For 8 points in both directions, modes 0 and 2 give the same result, and so do modes
            // 1 and 3.
            assertArrayEquals(fft(w, n, 0, 0.5), fft(w, n, 2, 0.5), 1e-12);
            assertArrayEquals(fft(w, n, 1, 0.5), fft(w, n, 3, 0.5), 1e-12);
        }
    }

    @Test
    public void fftTooLarge()
    {
        double[] v = {1, 2, 3, 4};
        // 2^23 points are asked for, while only 4 doubles are given; the op is expected to print
        // "error 57" and leave the data exactly as it was.
        assertEquals("error 57", err(() -> assertArrayEquals(v, fft(v, 23, 1, 1), 0)));
    }

    /** Op 27 on the row v, "here" in and out, Gaussian width 1 along x. */
    private static double[] gauss(double... v)
    {
        Shared.sss(28, "here");
        Shared.sss(70, "here");
        Shared.da(0, 1, 0, 0);
        Shared.da(10, v);
        // One row of v.length values from da[10] is filtered into da[100].
        mi.nser[9] = 10; mi.nser[21] = v.length; mi.nser[22] = 1; mi.nser[23] = 100;
        mymath.exe(27, null);
        return Arrays.copyOfRange(mi.da, 100, 100+v.length);
    }

    @Test
    public void gaussFilter()
    {
        double[] c = new double[16];
        Arrays.fill(c, 2.5);
        // A constant 2.5 comes back unchanged, so the filter weights add up to 1 within 1e-12.
        assertArrayEquals(c, gauss(c), 1e-12);
        c = new double[16];
        c[8] = 1;
        // Close to a Gaussian of width 1: 0.399, 0.242, 0.054 about the spike.
        assertArrayEquals(new double[] {0.0535, 0.2426, 0.3983, 0.2426, 0.0535},
            Arrays.copyOfRange(gauss(c), 6, 11), 1e-4);
    }

    @Test
    public void backProjection() throws Exception
    {
        List<Integer> ids = new ArrayList<Integer>();
        AWTEventListener l = e -> {
            int id = e.getID();
            // Only the opening and the closing of ProgressForm windows are recorded, so op 34 is
            // expected to open one such window and close it.
            if (e.getSource() instanceof ProgressForm && (id==WINDOW_OPENED || id==WINDOW_CLOSED)) ids.add(id);
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.WINDOW_EVENT_MASK);
        // A point in the middle of 5x5, seen at 0 and 90 degrees.
        Shared.da(0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0);
        // Two projections of 5 values from da[0] at nser[38] = 2 angles give a 5 x 5 result from
        // da[20].
        mi.nser[9] = 20; mi.nser[10] = 5; mi.nser[38] = 2;
        mymath.exe(34, null);
        // invokeAndWait runs its empty task on the event thread after the events queued before it,
        // so a pending close event is delivered before the listener is removed.
        SwingUtilities.invokeAndWait(() -> {});
        Toolkit.getDefaultToolkit().removeAWTEventListener(l);
        assertEquals(Arrays.asList(WINDOW_OPENED, WINDOW_CLOSED), ids);
        for (int i=0; i<25; i++)
            assertEquals(i==12 ? 2 : i/5==2 || i%5==2 ? 1 : 0, mi.da[20+i], 1e-9);
    }

    /** Op 35 with g from da[500]: 2 x 1 intervals, 100 x 100, ticks 3 long. */
    private static int axes(int na, int ratio, double... g)
    {
        Shared.da(500, g);
        mi.nser[9] = 500; mi.nser[14] = na; mi.nser[15] = 1;
        mi.nser[18] = 100; mi.nser[19] = 100; mi.nser[20] = 3; mi.nser[25] = ratio;
        mymath.exe(35, null);
        return mi.ia[1];
    }

    @Test
    public void axesLayout()
    {
        assertEquals(5, axes(2, 0, -5, 5, 2, 7));
        assertArrayEquals(new int[] {5, 1, 1, 1, 1}, Arrays.copyOfRange(mi.ia, 2, 7));
        // The frame has 5 corners and closes at (0,0); ticks 3 long rise at x = 0, 50, 100 for 2
        // intervals and point right at y = 0, 100 for 1 interval; then come the minima -5, 2 and
        // the scales 10 = 100/(5+5) and 20 = 100/(7-2).
        assertArrayEquals(new double[] {0, 0, 100, 0, 100, 100, 0, 100, 0, 0,
            0, 0, 0, 3, 50, 0, 50, 3, 100, 0, 100, 3, 0, 0, 3, 0, 0, 100, 3, 100,
            -5, 2, 10, 20}, Arrays.copyOfRange(mi.da, 1, 35), 1e-12);
    }

    @Test
    public void axesEllipse()
    {
        // sy = sx/2; half an ellipse a = 2, b = 1 about (0, 4.5), turned by 90 degrees.
        assertEquals(42, axes(2, 5000, -5, 5, 2, 7, 0, 4.5, 2, 1, Math.PI/2, 0, Math.PI));
        assertEquals(0, mi.ia[7]);
        assertEquals(1, mi.ia[8]);
        assertArrayEquals(new double[] {100, 25}, Arrays.copyOfRange(mi.da, 5, 7), 1e-12);
        // y now gets 5 per unit, so the frame top is 5*5 = 25; the centre (0, 4.5) maps to x =
        // (0+5)*10 = 50, y = (4.5-2)*5 = 12.5; turned by 90 degrees, a = 2 runs along y, giving
        // 12.5 ± 10, and b = 1 along x gives 40, with points 36 doubles apart.
        double[] p = {50, 22.5, 40, 12.5, 50, 2.5};
        for (int k=0; k<3; k++)
            assertArrayEquals(Arrays.copyOfRange(p, 2*k, 2*k+2),
                Arrays.copyOfRange(mi.da, 11+36*k, 13+36*k), 1e-12);
        assertEquals(5, mi.da[1+84+4*mi.ia[2]+3], 1e-12);
    }

    @Test
    public void axesErrors()
    {
        // An x range from 1 to 1 gives error 61; the flag is cleared so that the next call runs
        // and can report error 62 for zero intervals.
        assertEquals("error 61", err(() -> axes(2, 0, 1, 1, 2, 7)));
        mi.err = false;
        assertEquals("error 62", err(() -> axes(0, 0, -5, 5, 2, 7)));
    }

    @Test
    public void magnitudeAndPhase()
    {
        // 2 exp(0.5ik): the phase passes pi after k = 6 and comes back wrapped.
        double[] v = new double[24];
        for (int k=0; k<12; k++) {
            v[2*k] = 2*Math.cos(0.5*k);
            v[2*k+1] = 2*Math.sin(0.5*k);
        }
        Shared.da(0, v);
        mi.nser[7] = 12; mi.nser[21] = -1; mi.nser[34] = 100;
        mymath.exe(36, null);
        for (int k=0; k<12; k++) {
            assertEquals(2, mi.da[100+k], 1e-12);
            // With these settings the phases come out unwrapped, 0.5k up to 5.5, and the
            // magnitudes come out as 2.
            assertEquals(0.5*k, mi.da[112+k], 1e-12);
        }
        mi.nser[9] = 100;
        // Op 37 reads the magnitudes and phases from da[100] and writes the pairs at da[200],
        // where they must match v.
        mymath.exe(37, null);
        assertArrayEquals(v, Arrays.copyOfRange(mi.da, 200, 224), 1e-12);
        mi.nser[9] = 0; mi.nser[22] = 10101;
        mymath.exe(36, null);
        // k = 7 has phase 3.5, past pi, and with nser[22] = 10101 it is expected wrapped to 3.5 -
        // 2 pi.
        assertEquals(3.5-2*Math.PI, mi.da[119], 1e-12);
    }
}
