package com.vk;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** The content of the text window of fileForm and fileFrame: the text over OK and Cancel. */
class filePane extends JPanel
{
    // The window title: f for "here", else the file's path.
    String title;

    /** close is run after OK or Cancel has set MyPro. */
    filePane(String f, String name, final int mode, int caret, final Runnable close)
    {
        super(new BorderLayout());
        final JTextArea ta = new JTextArea(10, 40);
        final File file;
        if (name.equals("here")) {
            file = null;
            title = f;
            ta.setText(MyPro.txt);
        }
        else {
            file = new File(f, name);
            title = file.getPath();
            ta.setText(MyRW.fileToText(file));
        }
        ta.setFont(new Font(Font.MONOSPACED, MyPro.fk, MyPro.fs));
        ta.setEditable(mode==0);
        ta.setCaretPosition(Math.min(caret, ta.getDocument().getLength()));

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (file==null) MyPro.txt = ta.getText();
            else if (mode==0) MyRW.textToFile(ta.getText(), file);
            MyPro.ok = true;
            MyPro.nc = ta.getCaretPosition();
            close.run();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            MyPro.ok = false;
            MyPro.nc = ta.getCaretPosition();
            close.run();
        });
        JPanel bp = new JPanel();
        bp.add(ok);
        bp.add(cancel);
        add(new JScrollPane(ta), BorderLayout.CENTER);
        add(bp, BorderLayout.SOUTH);
    }
}
