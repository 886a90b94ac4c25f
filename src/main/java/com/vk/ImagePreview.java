/*
 * Shows a thumbnail beside a file chooser: it listens to the chooser's property changes, draws the
 * selected file scaled into a 150-pixel box, and clears the icon when the folder changes.
 */
package com.vk;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/** A chooser's accessory: a thumbnail of the selected image file. */
public class ImagePreview extends JLabel implements PropertyChangeListener
{
    static final int size = 150;

    public ImagePreview(JFileChooser fc)
    {
        // The 10 extra pixels leave a margin around the largest thumbnail.
        setPreferredSize(new Dimension(size+10, size+10));
        setHorizontalAlignment(CENTER);
        fc.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String p = e.getPropertyName();
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(p)) thumb((File)e.getNewValue());
        else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(p)) thumb(null);
    }

    private void thumb(File f)
    {
        setIcon(null);
        if (f==null || f.isDirectory()) return;
        BufferedImage bi;
        try { bi = ImageIO.read(f); } catch (IOException ex) { return; }
        if (bi==null) return;
        // s never exceeds 1, so small images are not enlarged; a 600×300 image gets s = 0.25 and
        // becomes 150×75.
        double s = Math.min(1.0, Math.min((double)size/bi.getWidth(), (double)size/bi.getHeight()));
        // The floor of 1 keeps a very thin image, such as 1000×1 (s = 0.15), from scaling to a
        // zero height.
        int w = Math.max(1, (int)(bi.getWidth()*s)), h = Math.max(1, (int)(bi.getHeight()*s));
        setIcon(new ImageIcon(bi.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
    }
}
