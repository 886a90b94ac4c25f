package com.mirovio;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: opens the main window, runs one file and one numeric operation on data it makes,
 * and prints what comes back.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        new MainForm();

        // myfile 5: count the byte string in ia (nser[10] bytes from nser[9]) in a file
        File f = File.createTempFile("example", ".txt");
        Files.write(f.toPath(), "one two one three".getBytes("UTF-8"));
        String p = "one";
        for (int i=0; i<p.length(); i++) mi.ia[i] = p.charAt(i);
        mi.nser[9] = 0; mi.nser[10] = p.length();
        myfile.exe(5, f.getPath(), null);
        System.out.println("\""+p+"\" occurs "+mi.nser[2]+" times in "+f);
        f.delete();

        // mymath 2: sort nser[10] values of da from nser[9], ascending (nser[11] = 1)
        double[] v = {3.5, -1.0, 2.0, 0.5};
        System.arraycopy(v, 0, mi.da, 0, v.length);
        mi.nser[9] = 0; mi.nser[10] = v.length; mi.nser[11] = 1;
        mymath.exe(2, null);
        for (int i=0; i<v.length; i++)
            System.out.println(mi.da[i]+" (was number "+mi.ia[i+1]+")");
    }
}
