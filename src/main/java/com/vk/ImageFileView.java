/*
 * Names image files in a file chooser by extension; vkFileView.ext lower-cases it, so "A.JPEG"
 * reads JPEG Image, and any other extension gets null, the chooser's default description.
 */
package com.vk;

import java.io.File;

import javax.swing.filechooser.FileView;

/** A chooser's file view naming the image types. */
public class ImageFileView extends FileView
{
    public String getTypeDescription(File f)
    {
        String e = vkFileView.ext(f);
        if (e==null) return null;
        switch (e) {
            case "gif": return "GIF Image";
            case "jpg":
            case "jpeg": return "JPEG Image";
            case "png": return "PNG Image";
            case "bmp": return "BMP Image";
            default: return null;
        }
    }
}
