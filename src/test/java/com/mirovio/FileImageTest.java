/*
 * Runs myfile.exe operations on files in a temporary folder and checks the files written and the
 * values left in the static fields of mi and MyPro. Each test first sets the call's inputs
 * (numbers in mi.nser, text in mi.pa or mi.txts, the output name through Shared.sss at 70), then
 * calls exe with an operation number, file name and directory. setUp runs Shared.reset before
 * every test and points dir at the fresh folder.
 */
package com.mirovio;

import static org.junit.Assert.*;

import com.vk.MyPro;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileImageTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String dir;

    @Before public void setUp()
    {
        Shared.reset();
        dir = tmp.getRoot().getPath();
    }

    /**
     * Builds a TYPE_INT_RGB image from pixels given row by row, w to a row, so 5 values with w = 5
     * make one row and 4 values with w = 2 make a 2×2 image.
     */
    BufferedImage img(int w, int... rgb)
    {
        BufferedImage bi = new BufferedImage(w, rgb.length/w, BufferedImage.TYPE_INT_RGB);
        for (int i=0; i<rgb.length; i++) bi.setRGB(i%w, i/w, rgb[i]);
        return bi;
    }

    // four black pixels and one (200,100,50) in a row
    void png(String n) throws IOException
    {
        ImageIO.write(img(5, 0, 0, 0, 0, 0xc86432), "png", new File(dir, n));
    }

    byte[] bytes(String n) throws IOException
    {
        return Files.readAllBytes(new File(dir, n).toPath());
    }

    String text(String n) throws IOException
    {
        return new String(bytes(n), StandardCharsets.UTF_8);
    }

    void put(String n, String s) throws IOException
    {
        Files.write(new File(dir, n).toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void readAndWriteLine() throws IOException
    {
        put("t.txt", "one\ntwo\n");
        mi.nser[7] = -2; mi.nser[3] = 5;
        myfile.exe(11, "t.txt", dir);
        assertEquals("two", Shared.pa());
        assertArrayEquals(new int[] {8, 5, 3}, new int[] {mi.nser[3], mi.nser[4], mi.nser[5]});
        mi.nser[7] = -3;
        myfile.exe(11, "t.txt", dir);
        assertEquals(8, mi.nser[3]);

        "Xy".getChars(0, 2, mi.pa, 0);
        mi.nser[9] = 0; mi.nser[10] = 2; mi.nser[7] = 1;
        myfile.exe(11, "t.txt", dir);
        assertEquals("Xy\ntwo\n", text("t.txt"));
        mi.nser[41] = 1;
        myfile.exe(11, "t.txt", dir);
        mi.nser[7] = 5;
        myfile.exe(11, "t.txt", dir);
        assertEquals("Xy\nXy\ntwo\n\nXy\n", text("t.txt"));
        assertTrue(MyPro.ok);
    }

    /**
     * Writes the one-row test image, converts it with operation 13 in mode nser[11] at scale
     * nser[25], and returns the EPS text.
     */
    String eps(int mode, int scale) throws IOException
    {
        png("i.png");
        Shared.sss(70, "i.eps");
        mi.nser[11] = mode; mi.nser[25] = scale;
        myfile.exe(13, "i.png", dir);
        return text("i.eps");
    }

    @Test public void epsHex() throws IOException
    {
        String s = eps(0, 5000);
        assertTrue(s.startsWith("%!PS-Adobe-2.0 EPSF-1.2\n"));
        // Scale 5000 halves the size: 5 pixels times 0.5 gives 2.5, boxed as width 3.
        assertTrue(s.contains("%%BoundingBox: 0 0 3 1\n 0.5 0.5 scale\n"));
        assertTrue(s.contains(" /picstr 5 string def\n")); // one row for each readhexstring
        // The five gray bytes in hex; 74 is 116, the mean of 200, 100 and 50.
        assertTrue(s.contains("\n0000000074\n"));
        s = eps(1, 10000);
        assertTrue(s.contains("%%BoundingBox: 0 0 5 1\n"));
        assertTrue(s.contains("/rasterbytes 15 def"));
        assertTrue(s.contains("\n000000000000000000000000C86432\nend restore\n%%Trailer"));
    }

    /**
     * Decodes the ASCII85 block between "image" and "~>": z stands for four zero bytes, and a last
     * group of n digits is padded with u (84) and yields n-1 bytes.
     */
    byte[] a85(String s)
    {
        s = s.substring(s.indexOf("\nimage\n")+7, s.indexOf("~>")).replaceAll("\\s", "").replace("z", "!!!!!");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i=0; i<s.length(); i+=5) {
            int n = Math.min(5, s.length()-i);
            long v = 0;
            for (int j=0; j<5; j++) v = v*85+(j<n ? s.charAt(i+j)-'!' : 84);
            for (int j=0; j<n-1; j++) b.write((int)(v>>(24-8*j)));
        }
        return b.toByteArray();
    }

    @Test public void epsAscii85() throws IOException
    {
        String s = eps(4, 0);
        assertTrue(s.startsWith("%!PS-Adobe-3.0 EPSF-3.0\n"));
        assertTrue(s.contains("%%BoundingBox: 0 0 5 1\n"));
        assertTrue(s.contains("/DeviceGray"));
        // Mode 4 is gray ASCII85: the four zero bytes become z and 116 becomes the two-digit tail.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 116}, a85(s));
        s = eps(5, 0);
        // Mode 5 gives 15 colour bytes; the twelve zeros form three z groups.
        assertTrue(s.contains("zzz"));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)200, 100, 50}, a85(s));
    }

    @Test public void errors() throws IOException
    {
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        java.io.PrintStream e0 = System.err;
        System.setErr(new java.io.PrintStream(e, true));
        myfile.exe(13, "i.bmp", dir);
        assertTrue(mi.err);
        mi.err = false;
        MyPro.images[5] = null; mi.nser[7] = 5;
        myfile.exe(17, null, dir);
        assertTrue(mi.err);
        put("x.png", "no image");
        for (int m : new int[] {14, 15}) {
            mi.err = false;
            myfile.exe(m, "x.png", dir);
            assertTrue(mi.err);
        }
        mi.err = false;
        mi.nser[7] = -1;
        myfile.exe(11, "none.txt", dir);
        System.setErr(e0);
        assertTrue(mi.err);
        // In order: the missing EPS source gives 58, the empty image slot and the two unreadable
        // images give 63 each, and the missing text file gives 23.
        assertEquals("error 58\nerror 63\nerror 63\nerror 63\nerror 23\n", e.toString());
    }

    @Test public void grayBytes() throws IOException
    {
        new MainForm();
        ImageIO.write(img(2, 0x6432c8, 0xffffff, 0x102030, 0xc80000), "png", new File(dir, "g.png"));
        Shared.sss(70, "g.raw");
        mi.nser[29] = 6; // yellow
        myfile.exe(14, "g.png", dir);
        // One byte per pixel is expected, and the progress label is left with 21 '#' characters.
        assertArrayEquals(new byte[] {0x30, (byte)200, (byte)150, (byte)255}, bytes("g.raw"));
        assertEquals("#####################", mi.ipb.getText());
    }

    @Test public void rgbBytes() throws IOException
    {
        ImageIO.write(img(1, 0x0a0b0c, 0xfffe80), "png", new File(dir, "c.png"));
        Shared.sss(70, "c.raw");
        // nser[40] = 1 keeps the top row first; 0 writes the rows bottom first, as the swapped
        // bytes below show.
        mi.nser[40] = 1;
        myfile.exe(15, "c.png", dir);
        assertArrayEquals(new byte[] {10, 11, 12, -1, -2, -128}, bytes("c.raw"));
        mi.nser[40] = 0;
        myfile.exe(15, "c.png", dir);
        assertArrayEquals(new byte[] {-1, -2, -128, 10, 11, 12}, bytes("c.raw"));
    }

    @Test public void savePng() throws IOException
    {
        MyPro.images[3] = img(2, 0x123456, 0xabcdef);
        mi.nser[7] = 3;
        Shared.sss(70, "s.png");
        myfile.exe(17, null, dir);
        BufferedImage bi = ImageIO.read(new File(dir, "s.png"));
        assertEquals(0xabcdef, bi.getRGB(1, 0)&0xffffff);
        assertEquals(0x123456, bi.getRGB(0, 0)&0xffffff);
        MyPro.images[3] = null;
    }

    @Test public void alphabet() throws IOException
    {
        put("a.txt", "cabbage\u00e4 ba");
        mi.txts.add(dir+"/a.txt");
        mi.txts.add(dir+"/b.txt");
        myfile.exe(19, null, null);
        // Each code point appears once, in ascending order: space, the ASCII letters, then ä at
        // 228.
        assertEquals(" abceg\u00e4", text("b.txt"));
    }

    @Test public void base64() throws IOException
    {
        byte[] b = new byte[256];
        for (int i=0; i<256; i++) b[i] = (byte)i;
        Files.write(new File(dir, "a.bin").toPath(), b);
        Shared.sss(70, "a.b64");
        mi.nser[11] = 1;
        myfile.exe(20, "a.bin", dir);
        // AAECAwQF is the standard Base64 of bytes 0 to 5; mode 2 decodes back to all 256 bytes.
        assertTrue(text("a.b64").startsWith("AAECAwQF"));
        Shared.sss(70, "c.bin");
        mi.nser[11] = 2;
        myfile.exe(20, "a.b64", dir);
        assertArrayEquals(b, bytes("c.bin"));
    }

    /**
     * Builds a .npy file of the given version, descr and shape around the data, converts it with
     * operation 21, and reads the result back as big-endian doubles.
     */
    double[] npy(int ver, String descr, String shape, ByteBuffer data) throws IOException
    {
        String h = "{'descr': '"+descr+"', 'fortran_order': False, 'shape': "+shape+", }\n";
        // The 12 bytes fit the version 2 prefix; for version 1, whose prefix is 10, two zero bytes
        // stay after the data.
        ByteBuffer b = ByteBuffer.allocate(12+h.length()+data.capacity()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte)0x93).put("NUMPY".getBytes()).put((byte)ver).put((byte)0);
        if (ver==1) b.putShort((short)h.length()); else b.putInt(h.length());
        b.put(h.getBytes()).put(data.array());
        Files.write(new File(dir, "x.npy").toPath(), b.array());
        Shared.sss(70, "x.dat");
        myfile.exe(21, "x.npy", dir);
        DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "x.dat")));
        double[] d = new double[(int)new File(dir, "x.dat").length()/8];
        for (int i=0; i<d.length; i++) d[i] = in.readDouble();
        in.close();
        return d;
    }

    @Test public void npyToDoubles() throws IOException
    {
        ByteBuffer f = ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        f.putDouble(1.5).putDouble(-2).putDouble(3e10);
        assertArrayEquals(new double[] {1.5, -2, 3e10}, npy(1, "<f8", "(3,)", f), 0);
        ByteBuffer i = ByteBuffer.allocate(16);
        i.putInt(7).putInt(-8).putInt(1 << 30).putInt(0);
        assertArrayEquals(new double[] {7, -8, 1 << 30, 0}, npy(2, ">i4", "(2, 2)", i), 0);
    }
}
