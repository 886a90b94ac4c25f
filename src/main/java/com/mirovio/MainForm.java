package com.mirovio;

import com.vk.MyPro;
import com.vk.ProgressLabel;

import java.awt.BorderLayout;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

/**
 * The program's main window: a desktop for the internal frames and the progress label at its
 * bottom. The first MainForm builds and shows it; every later one shares the same window.
 */
public class MainForm
{
    private static JFrame frame;
    private static JDesktopPane desktop;

    public MainForm()
    {
        if (frame!=null) return;
        frame = new JFrame("mirovio");
        desktop = new JDesktopPane();
        ProgressLabel pb = new ProgressLabel();
        frame.getContentPane().add(desktop, BorderLayout.CENTER);
        frame.getContentPane().add(pb, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(800, 600);
        frame.setVisible(true);
        mi.parent = frame;
        mi.ipb = pb;
        MyPro.xmf = frame.getX();
        MyPro.ymf = frame.getY();
    }

    public JDesktopPane getDesktop()
    {
        return desktop;
    }
}
