package com.vku;

import com.vk.MyRW;

import java.io.File;

/**
 * Text tools of the program.
 */
public class genPro
{
    /** Writes to file out each character of text file in once, in code order. */
    public static void alphabet(String in, String out)
    {
        String s = MyRW.fileToText(new File(in));
        if (s==null) return;
        StringBuilder sb = new StringBuilder();
        s.codePoints().distinct().sorted().forEach(sb::appendCodePoint);
        MyRW.textToFile(sb.toString(), new File(out));
    }
}
