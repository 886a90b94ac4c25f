package com.vk;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/** A window showing the page at a url; a clicked link opens its page in the same pane. */
public class webForm extends JFrame
{
    public webForm(String url) throws IOException
    {
        super(url);
        final JEditorPane ep = new JEditorPane(url);
        ep.setEditable(false);
        ep.addHyperlinkListener(e -> {
            if (e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
                try { ep.setPage(e.getURL()); } catch (IOException ex) { ex.printStackTrace(); }
            }
        });
        getContentPane().add(new JScrollPane(ep));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 600);
        setVisible(true);
    }
}
