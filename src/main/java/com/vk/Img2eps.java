/*
 * Converts an image file to EPS: a header whose bounding box is the pixel size, an image
 * dictionary that reads its data inline, the pixel bytes in ASCII85, then the trailer. Any mode
 * but 0 gives colour. put keeps the column in col, so data lines wrap at 72 characters across
 * groups.
 */
package com.vk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

/**
 * Writes an image file as EPS, gray (mode 0) or colour (mode 1), with ASCII85 data and a
 * PostScript Level 2 image dictionary.
 */
public class Img2eps
{
    private PrintWriter out;
    private int col;

    public Img2eps(String in, String fout, int mode) throws IOException
    {
        BufferedImage bi = ImageIO.read(new File(in));
        int w = bi.getWidth(), h = bi.getHeight();
        boolean gray = mode==0;
        out = new PrintWriter(new FileWriter(fout));
        out.println("%!PS-Adobe-3.0 EPSF-3.0");
        out.println("%%Title: "+in);
        out.println("%%CreationDate: "+MyPro.getTime());
        out.println("%%BoundingBox: 0 0 "+w+" "+h);
        out.println("%%LanguageLevel: 2");
        out.println("%%EndComments");
        out.println("gsave");
        out.println(w+" "+h+" scale");
        out.println(gray ? "/DeviceGray setcolorspace" : "/DeviceRGB setcolorspace");
        out.println("<<");
        out.println(" /ImageType 1 /Width "+w+" /Height "+h+" /BitsPerComponent 8");
        out.println(gray ? " /Decode [0 1]" : " /Decode [0 1 0 1 0 1]");
        // The negative height with offset h maps data row 0, which is written first, to the top of
        // the picture.
        out.println(" /ImageMatrix ["+w+" 0 0 -"+h+" 0 "+h+"]");
        out.println(" /DataSource currentfile /ASCII85Decode filter");
        out.println(">>");
        out.println("image");

        // the bytes, row 0 first, go out in groups of four as five base-85 digits
        byte[] b = new byte[w*h*(gray ? 1 : 3)];
        int k = 0;
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                int p = bi.getRGB(x, y);
                int r = (p>>16)&0xff, g = (p>>8)&0xff, bl = p&0xff;
                // Gray is the plain channel mean, truncated: (200, 100, 50) gives 116.
                if (gray) b[k++] = (byte)((r+g+bl)/3);
                else { b[k++] = (byte)r; b[k++] = (byte)g; b[k++] = (byte)bl; }
            }
        }
        for (int i=0; i<b.length; i+=4) {
            int n = Math.min(4, b.length-i);
            // A long is used because four bytes reach 2^32−1, past the range of int.
            long v = 0;
            for (int j=0; j<4; j++) v = v<<8 | (j<n ? b[i+j]&0xff : 0);
            // Only a full group of four zero bytes is shortened to the single letter z.
            if (v==0 && n==4) { put('z'); continue; }
            char[] c = new char[5];
            for (int j=4; j>=0; j--) { c[j] = (char)('!'+v%85); v /= 85; }
            // A last group of n bytes is zero-padded, but only n+1 digits are written; a single
            // byte 116 gives "F8".
            for (int j=0; j<=n; j++) put(c[j]);
        }
        out.println("~>");
        out.println("grestore");
        out.println("showpage");
        out.println("%%EOF");
        out.close();
    }

    private void put(char c)
    {
        out.print(c);
        if (++col==72) { out.println(); col = 0; }
    }
}
