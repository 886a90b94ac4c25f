package com.vk;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A chooser's filter for folders and the files whose extension is in MyPro.tt, any case. */
public class anyFilter extends FileFilter
{
    private final String[] tt = MyPro.tt;

    public boolean accept(File f)
    {
        if (f.isDirectory()) return true;
        String e = vkFileView.ext(f);
        if (e!=null) for (String t : tt) if (t.equalsIgnoreCase(e)) return true;
        return false;
    }

    public String getDescription()
    {
        return String.join("|", tt);
    }
}
