package com.mirovio;

import com.vk.MyPro;
import com.vk.ProgressLabel;

import java.awt.Color;
import java.util.LinkedList;

import javax.swing.JFrame;

/**
 * The shared call state of the operations. A caller sizes and fills these arrays, adds the text
 * arguments of the next call to txts, calls exe, and reads the results back from the same arrays.
 */
public class mi
{
    public static int[] nser = new int[50];
    public static int[] ia = new int[1000];
    public static double[] da = new double[10000];
    public static double[] rl = new double[60];
    public static double[] rli = new double[110];
    public static char[] pa = new char[10000];
    // Names sit in 42-char fields at 28 and 70.
    public static char[] sss = new char[112];
    public static int npa;
    public static boolean err;
    // The main window, owner of the dialogs, and the progress label below it (set by MainForm).
    public static JFrame parent;
    public static ProgressLabel ipb;
    // The palette, read 1-based through nser[29].
    public static Color[] cols = {Color.black, Color.white, Color.red, Color.green, Color.blue,
        Color.yellow, Color.cyan, Color.magenta, Color.gray};
    // The text arguments of the current call, taken in order by settxt.
    public static LinkedList<String> txts = new LinkedList<String>();

    /** Puts the next text argument into MyPro.txt; error 64 when none is left. */
    public static void settxt()
    {
        if (txts.isEmpty()) { error(64); return; }
        MyPro.txt = txts.removeFirst();
    }

    public static void error(int n)
    {
        err = true;
        System.err.println("error "+n);
    }

    public static void erex(String s, Exception e)
    {
        err = true;
        System.err.println(s+" "+e);
    }

    public static void tttr(char[] from, char[] to, int fromPos, int toPos, int len)
    {
        System.arraycopy(from, fromPos, to, toPos, len);
    }
}
