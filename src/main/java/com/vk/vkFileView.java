package com.vk;

import java.io.File;

import javax.swing.filechooser.FileView;

/** A chooser's file view: a file's type is its extension in capitals and " file". */
public class vkFileView extends FileView
{
    public String getTypeDescription(File f)
    {
        String e = ext(f);
        if (e==null) return null;
        return e.toUpperCase()+" file";
    }

    /** The extension of f's name in lower case, null when there is none. */
    static String ext(File f)
    {
        String s = f.getName();
        int i = s.lastIndexOf('.');
        if (i<=0 || i==s.length()-1) return null;
        return s.substring(i+1).toLowerCase();
    }
}
