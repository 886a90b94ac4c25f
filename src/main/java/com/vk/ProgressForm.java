package com.vk;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * A small window with a progress bar from 0 to n, shown at once.
 */
public class ProgressForm extends JFrame
{
    private final JProgressBar bar;

    public ProgressForm(int n)
    {
        super("Progress");
        bar = new JProgressBar(0, n);
        bar.setStringPainted(true);
        getContentPane().add(bar);
        setSize(300, 70);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void move(int i)
    {
        bar.setValue(i);
    }

    public void close()
    {
        dispose();
    }
}
