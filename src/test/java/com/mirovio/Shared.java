package com.mirovio;

import static org.junit.Assert.assertArrayEquals;

import com.vk.MyPro;

import java.util.Arrays;

/** Sets the shared call state up for one test. */
public class Shared
{
    /** Fresh arrays, no error and no text arguments left over. */
    public static void reset()
    {
        mi.nser = new int[50];
        mi.ia = new int[1000];
        mi.da = new double[10000];
        mi.rl = new double[60];
        mi.rli = new double[110];
        mi.pa = new char[10000];
        mi.sss = new char[112];
        mi.npa = 0;
        mi.err = false;
        mi.txts.clear();
        MyPro.ok = true;
    }

    /** Puts a name into the 42-char field of mi.sss at pos (28 or 70). */
    public static void sss(int pos, String s)
    {
        s.getChars(0, s.length(), mi.sss, pos);
    }

    /** Puts values into mi.da from at. */
    public static void da(int at, double... v)
    {
        System.arraycopy(v, 0, mi.da, at, v.length);
    }

    /** The text that the last call put into pa: nser[5] chars from nser[4]. */
    public static String pa()
    {
        return new String(mi.pa, mi.nser[4], mi.nser[5]);
    }

    /** n values of mi.da from i. */
    public static double[] at(int i, int n)
    {
        return Arrays.copyOfRange(mi.da, i, i+n);
    }

    public static double[] d(double... v)
    {
        return v;
    }

    public static void eq(double[] want, double[] got)
    {
        assertArrayEquals(want, got, 1e-9);
    }
}
