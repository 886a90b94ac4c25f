package com.vk;

import javax.swing.JInternalFrame;

/** The text window as an internal frame for the main desktop: the same content as fileForm. */
public class fileFrame extends JInternalFrame
{
    public fileFrame(String f, String name, int mode, int caret)
    {
        super("", true, true, true, true);
        filePane p = new filePane(f, name, mode, caret, this::dispose);
        setTitle(p.title);
        setContentPane(p);
        if (MyPro.nx==0) pack();
        else setSize(MyPro.nx, MyPro.ny);
        setLocation(MyPro.x, MyPro.y);
    }
}
