package com.vk;

import javax.swing.JLabel;

/**
 * The progress label below the main window: a bar of '#' that shrinks as an operation runs.
 */
public class ProgressLabel extends JLabel
{
    public void setString(String s)
    {
        setText(s);
    }

    /** Drops the last n characters of the text. */
    public void removeEnd(int n)
    {
        String s = getText();
        setText(s.substring(0, Math.max(0, s.length()-n)));
    }
}
