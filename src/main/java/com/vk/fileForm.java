package com.vk;

import java.awt.Frame;

import javax.swing.JDialog;

/** The text window as a dialog: the text MyPro.txt ("here") or a file, edited or shown. */
public class fileForm extends JDialog
{
    public fileForm(Frame parent, String f, String name, int mode, int caret, boolean modal)
    {
        super(parent, modal);
        filePane p = new filePane(f, name, mode, caret, this::dispose);
        setTitle(p.title);
        setContentPane(p);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (MyPro.nx==0) pack();
        else setSize(MyPro.nx, MyPro.ny);
        if (MyPro.x<0) setLocationRelativeTo(parent);
        else setLocation(MyPro.x, MyPro.y);
        setVisible(true);
    }
}
