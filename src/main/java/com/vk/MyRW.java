/*
 * Moves data between files and Java values: a whole UTF-8 text, one line by number, one line
 * replaced or inserted, and an .npy array turned into raw doubles. Each method opens its own
 * streams and only prints an IOException's stack trace, so callers see null or an unchanged file
 * rather than an exception. writeLine reads MyPro.ok to choose between replacing and inserting, so
 * the caller sets that flag first.
 */
package com.vk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads and writes UTF-8 text files, single lines of them, and converts .npy files to doubles.
 */
public class MyRW
{
    /** The whole text of file f, or null on an error. */
    public static String fileToText(File f)
    {
        try {
            byte[] b = new byte[(int)f.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            in.readFully(b);
            in.close();
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void textToFile(String s, File f)
    {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
            w.write(s);
            w.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Line n (1-based) of the file, or null when it has fewer lines. */
    public static String readLine(String file, int n)
    {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String s = null;
            // For n of 0 or less the loop never runs and null comes back; past the end, the loop
            // stops at the first null.
            for (int i=0; i<n; i++) {
                s = r.readLine();
                if (s==null) break;
            }
            r.close();
            return s;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Replaces (MyPro.ok true) or inserts (false) line n; missing lines are added empty. */
    public static void writeLine(String text, String file, int n)
    {
        ArrayList<String> l = new ArrayList<String>();
        File f = new File(file);
        try {
            if (f.exists()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
                String s;
                while ((s = r.readLine())!=null) l.add(s);
                r.close();
            }
            while (l.size()<n-1) l.add("");
            // Empty lines first pad the list to n-1 lines, so for a two-line file and n = 4 one
            // empty line is added. With ok true, an existing line n is replaced; otherwise, or
            // beyond the end, the text is inserted at index n-1 and later lines move down.
            if (MyPro.ok && l.size()>=n) l.set(n-1, text);
            else l.add(n-1, text);
            Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
            // Every line, the last included, is written with a trailing "\n".
            for (String s : l) w.write(s+"\n");
            w.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Writes every value of the .npy file as a big-endian double. */
    public static void convNpyDou(File npy, File out)
    {
        try {
            byte[] b = new byte[(int)npy.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(npy));
            in.readFully(b);
            in.close();
            // The npy magic is byte 0x93 followed by the ASCII letters NUMPY; anything else is
            // rejected before the header is parsed.
            if ((b[0]&0xff)!=0x93 || !new String(b, 1, 5, StandardCharsets.US_ASCII).equals("NUMPY"))
                throw new IOException("not a npy file: "+npy);
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // version 1 has a 2-byte header length, versions 2 and 3 a 4-byte one
            int hl, h0;
            if (b[6]==1) { hl = bb.getShort(8)&0xffff; h0 = 10; }
            else         { hl = bb.getInt(8); h0 = 12; }
            String h = new String(b, h0, hl, StandardCharsets.UTF_8);

            // i points at the first character of the descr value, so "<f8" gives byte order '<',
            // kind 'f' and size 8 bytes.
            int i = h.indexOf('\'', h.indexOf(':', h.indexOf("'descr'")))+1;
            char bo = h.charAt(i), kind = h.charAt(i+1);
            int size = Integer.parseInt(h.substring(i+2, h.indexOf('\'', i)));
            if (bo=='>') bb.order(ByteOrder.BIG_ENDIAN);
            else if (bo=='=') bb.order(ByteOrder.nativeOrder());

            i = h.indexOf('(', h.indexOf("'shape'"));
            long n = 1;
            // Empty pieces are dropped, so "(3,)" gives n = 3, "(2, 2)" gives 4, and "()" leaves n
            // = 1 for a scalar.
            for (String s : MyPro.split(h.substring(i+1, h.indexOf(')', i)), ',')) {
                s = s.trim();
                if (s.length()>0) n *= Long.parseLong(s);
            }

            bb.position(h0+hl);
            DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
            for (long k=0; k<n; k++) {
                double d;
                // Kind f reads a 4-byte float, or else an 8-byte double; every other kind is read
                // as a signed integer of size bytes.
                if (kind=='f') d = size==4 ? bb.getFloat() : bb.getDouble();
                else {
                    long v;
                    if (size==1) v = bb.get();
                    else if (size==2) v = bb.getShort();
                    else if (size==4) v = bb.getInt();
                    else v = bb.getLong();
                    // Masking to size bytes turns the signed read into its unsigned value, e.g.
                    // byte 0xff into 255.
                    if (kind=='u' && size<8) v &= (1L<<(8*size))-1;
                    // Only an 8-byte unsigned value can still be negative here; halving with >>>
                    // and doubling back gives it, so -1 becomes about 1.8447e19.
                    if (kind=='u' && v<0) d = (double)(v>>>1)*2+(v&1);
                    else d = v;
                }
                // DataOutputStream writes each double big-endian, whatever the source order was.
                dout.writeDouble(d);
            }
            dout.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
