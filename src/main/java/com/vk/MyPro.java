package com.vk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Shared static state of the windows and file operations, and small helpers.
 */
public class MyPro
{
    public static String txt, wdir;
    // The main directory: the working directory at start.
    public static String mdir = System.getProperty("user.dir");
    public static String[] tt;
    public static int x, y, xmf, ymf, nx, ny, fk, fs, nc;
    public static boolean ok = true;
    // The program's images, by number; the caller fills it.
    public static BufferedImage[] images = new BufferedImage[64];

    /** The pieces of s between the c's; empty pieces are dropped. */
    public static String[] split(String s, char c)
    {
        ArrayList<String> l = new ArrayList<String>();
        int b = 0;
        for (int i=0; i<=s.length(); i++) {
            if (i==s.length() || s.charAt(i)==c) {
                if (i>b) l.add(s.substring(b, i));
                b = i+1;
            }
        }
        return l.toArray(new String[0]);
    }

    /** Image number n, or null when there is none. */
    public static BufferedImage getImage(int n)
    {
        if (n<0 || n>=images.length) return null;
        return images[n];
    }

    public static void biPng(BufferedImage bi, String f) throws IOException
    {
        ImageIO.write(bi, "png", new File(f));
    }

    public static String getTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String douStr(double d)
    {
        return new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US)).format(d);
    }
}
