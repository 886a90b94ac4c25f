package com.vk;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/** A chooser's filter for folders and the image files that ImageIO reads. */
public class ImageFilter extends FileFilter
{
    static final List<String> exts = Arrays.asList("gif", "jpg", "jpeg", "png", "bmp");

    public boolean accept(File f)
    {
        return f.isDirectory() || exts.contains(vkFileView.ext(f));
    }

    public String getDescription()
    {
        return "Images";
    }
}
