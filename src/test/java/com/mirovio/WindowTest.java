/*
 * Drives the Swing side of the program end to end through myfile.exe: each test fills shared
 * fields, makes one call, then checks the fields, files or components that result. Dialogs are
 * modal, so on() must be armed before the exe call that opens one: a Swing timer polls every 100
 * ms for a showing JDialog, stops, and acts on it. find walks the component tree, and page waits
 * for an editor pane to show a given text. Before each test the shared state is reset; after it
 * every window but mi.parent is disposed and MyPro.mdir goes back to the working directory.
 */
package com.mirovio;

import static org.junit.Assert.*;

import com.vk.MyPro;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.*;
import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class WindowTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled inside dialog callbacks on the event thread and read after exe returns; choose uses
     * slot 1.
     */
    Object[] got = new Object[2];

    @BeforeClass public static void window() { new MainForm(); }

    @Before public void setUp() { Shared.reset(); }

    @After public void close()
    {
        // Leftover dialogs or frames would otherwise be found by on() or page() in the next test.
        for (Window w : Window.getWindows()) if (w!=mi.parent) w.dispose();
        MyPro.mdir = System.getProperty("user.dir");
    }

    /**
     * Depth-first and pre-order: x is tested, then x's subtree is searched before x's next
     * sibling; null if nothing matches.
     */
    static Component find(Container c, Predicate<Component> p)
    {
        for (Component x : c.getComponents()) {
            if (p.test(x)) return x;
            Component y = x instanceof Container ? find((Container)x, p) : null;
            if (y!=null) return y;
        }
        return null;
    }

    static Component find(Container c, Class<?> k) { return find(c, k::isInstance); }

    /**
     * Needs a button with exactly this text; with none, doClick fails on null.
     */
    static void press(Container c, String s)
    {
        ((AbstractButton)find(c, x -> x instanceof AbstractButton && s.equals(((AbstractButton)x).getText()))).doClick();
    }

    /** Once a dialog shows, a person does a with it. */
    static void on(Consumer<JDialog> a)
    {
        // Fires on the event thread, so it runs while the modal dialog's loop blocks exe.
        Timer t = new Timer(100, null);
        t.addActionListener(e -> { for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) { t.stop(); a.accept((JDialog)w); return; } });
        t.start();
    }

    /** The text of the page pane of the last web window, once it shows text s. */
    static JEditorPane page(String s) throws Exception
    {
        // Up to 50 rounds 100 ms apart, about five seconds; the sleep comes after each round.
        for (int i=0; i<50; i++, Thread.sleep(100)) for (Window w : Window.getWindows()) {
            JEditorPane ep = w.isShowing() ? (JEditorPane)find(w, JEditorPane.class) : null;
            if (ep!=null && ep.getDocument().getText(0, ep.getDocument().getLength()).contains(s)) return ep;
        }
        fail("no page with "+s);
        return null;
    }

    @Test public void web() throws Exception
    {
        // b is written before a is opened, so the link target already exists.
        File b = tmp.newFile("b.html"), a = tmp.newFile("a.html");
        Files.writeString(b.toPath(), "<html><body>page b</body></html>");
        Files.writeString(a.toPath(), "<html><body>page a <a href=\"b.html\">link</a></body></html>");
        myfile.exe(3, a.getPath(), null);
        JEditorPane ep = page("page a");
        // The +1 puts the position inside the link text, so the click lands on the anchor.
        int i = ep.getDocument().getText(0, ep.getDocument().getLength()).indexOf("link")+1;
        // Layout positions must be read on the event thread; a missed click is caught by
        // page("page b") failing, not here.
        SwingUtilities.invokeAndWait(() -> { try { Rectangle r = ep.modelToView2D(i).getBounds();
            ep.dispatchEvent(new MouseEvent(ep, MouseEvent.MOUSE_CLICKED, 0, 0, r.x, r.y+2, 1, false, MouseEvent.BUTTON1));
        } catch (Exception e) { } });
        // The same pane must show the target, so following the link reuses the window.
        assertSame(ep, page("page b"));
        // With "*3" the page named in mi.txts is used: wpage.html is expected to load, none.html
        // to set mi.err.
        mi.txts.add("wpage.html");
        myfile.exe(3, "*3", null);
        page("resource page");
        assertFalse(mi.err);
        mi.txts.add("none.html");
        myfile.exe(3, "*3", null);
        assertTrue(mi.err);
    }

    @Test public void here() throws Exception
    {
        "say hi".getChars(0, 6, mi.pa, 0);
        // Worked case: "say hi" with the caret at 4 gets "NOT " inserted, so OK gives "say NOT hi"
        // at offset 20 and nser[1]=4+4=8.
        mi.nser[10] = 6; mi.nser[3] = 20; mi.nser[8] = 1; mi.nser[28] = 12;
        mi.txts.add("Title");
        on(d -> { got[0] = d.getTitle(); JTextComponent t = (JTextComponent)find(d, JTextArea.class);
            t.setCaretPosition(4); t.replaceSelection("NOT "); press(d, "OK"); });
        myfile.exe(4, "here", null);
        assertEquals("Title", got[0]);
        assertEquals("say NOT hi", Shared.pa());
        assertEquals(20, mi.nser[4]);
        assertEquals(8, mi.nser[1]);
        assertEquals(1, mi.rl[55], 0);
        mi.txts.add("Title");
        // Cancel leaves the text read back as "say hi" and reports rl[55]=2 and the caret, 2.
        on(d -> { ((JTextArea)find(d, JTextArea.class)).setCaretPosition(2); press(d, "Cancel"); });
        myfile.exe(4, "here", null);
        assertEquals("say hi", Shared.pa());
        assertEquals(2, mi.rl[55], 0);
        assertEquals(2, mi.nser[1]);
    }

    /** Packed around one line, the text stays in sight when the line outgrows the window. */
    @Test public void packedLeavesRoom() throws Exception
    {
        mi.nser[8] = 1; mi.nser[28] = 12;
        mi.txts.add("T");
        on(d -> { JTextArea t = (JTextArea)find(d, JTextArea.class); t.append("x".repeat(300)); d.validate();
            // Visible rows are viewport height over line height, so an added horizontal scrollbar
            // must not shrink the view below two rows.
            got[0] = ((JScrollPane)find(d, JScrollPane.class)).getViewport().getHeight()/t.getFontMetrics(t.getFont()).getHeight();
            press(d, "OK"); });
        myfile.exe(4, "here", null);
        assertTrue((int)got[0]>=2);
    }

    @Test public void savedAndPlaced() throws Exception
    {
        File f = tmp.newFile("t.txt");
        // Non-ASCII text checks that the file is read and saved back with the same UTF-8 encoding.
        Files.writeString(f.toPath(), "grüße");
        mi.nser[8] = 1; mi.nser[28] = 12; mi.nser[41] = 11;
        mi.nser[16] = 30; mi.nser[17] = 40; mi.nser[21] = 300; mi.nser[22] = 200;
        on(d -> { got[0] = d.getBounds(); ((JTextArea)find(d, JTextArea.class)).append(" €"); press(d, "OK"); });
        myfile.exe(4, "t.txt", tmp.getRoot().getPath());
        assertEquals(new Rectangle(30, 40, 300, 200), got[0]);
        assertEquals("grüße €", Files.readString(f.toPath()));
    }

    @Test public void choosers() throws Exception
    {
        MyPro.mdir = tmp.getRoot().getPath();
        File a = tmp.newFile("a.txt"), p = tmp.newFile("p.png"), c = tmp.newFile("c.CSV");
        // A real image lets the preview accessory build an icon.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", p);
        String d = tmp.getRoot().getPath();
        choose(0, a, "Select", fc -> fc.getTypeDescription(a));
        assertEquals("a.txt", Shared.pa());
        assertEquals("TXT file", got[1]);
        choose(1, p, "Image", fc -> ((JLabel)fc.getAccessory()).getIcon()!=null
            && fc.getTypeDescription(p).equals("PNG Image") && fc.accept(p) && !fc.accept(a));
        assertEquals("p.png", Shared.pa());
        assertEquals(true, got[1]);
        // The filter "TXT|csv" must match extensions in either case and still accept folders.
        mi.txts.add("TXT|csv");
        choose(2, c, "Select", fc -> fc.accept(a) && fc.accept(c) && !fc.accept(p) && fc.accept(tmp.getRoot()));
        assertEquals("c.CSV", Shared.pa());
        assertEquals(true, got[1]);
        // Cancel writes no text (nser[5]=0) and leaves nser[3] at 5.
        mi.nser[3] = 5; mi.nser[11] = 0;
        on(dl -> press(dl, "Cancel"));
        myfile.exe(12, d, null);
        assertEquals(2, mi.rl[55], 0);
        assertEquals(0, mi.nser[5]);
        assertEquals(5, mi.nser[3]);
        File x = new File(tmp.newFolder("base2"), "x.txt");
        x.createNewFile();
        // mdir is a string prefix of base2 but not its parent, so the full path, not a trimmed
        // name, is expected.
        MyPro.mdir = d+"/base";
        choose(0, x, "Select", fc -> null);
        assertEquals(x.getPath(), Shared.pa());
    }

    /**
     * Picks f in the chooser of the given mode, records check's result in got[1] and confirms with
     * ok; rl[55]=1 is expected.
     */
    void choose(int mode, File f, String ok, Function<JFileChooser, Object> check)
    {
        mi.nser[11] = mode;
        on(dl -> { JFileChooser fc = (JFileChooser)find(dl, JFileChooser.class);
            fc.setSelectedFile(f); got[1] = check.apply(fc); press(dl, ok); });
        myfile.exe(12, tmp.getRoot().getPath(), null);
        assertEquals(1, mi.rl[55], 0);
    }

    @Test public void frame() throws Exception
    {
        Files.writeString(tmp.newFile("v.txt").toPath(), "shown text");
        mi.nser[11] = 1; mi.nser[1] = 3; mi.nser[27] = 1; mi.nser[28] = 20;
        mi.nser[41] = 1; mi.nser[16] = 30; mi.nser[17] = 40;
        myfile.exe(22, "v.txt", tmp.getRoot().getPath());
        assertEquals(1, mi.rl[55], 0);
        // A second MainForm is built only to reach the desktop; the count below expects it to add
        // no showing JFrame.
        JInternalFrame[] fr = new MainForm().getDesktop().getAllFrames();
        JTextArea t = (JTextArea)find(fr[0], JTextArea.class);
        assertEquals("shown text", t.getText());
        assertFalse(t.isEditable());
        assertEquals(3, t.getCaretPosition());
        assertTrue(t.getFont().isBold());
        assertEquals(20, t.getFont().getSize());
        assertEquals(new Point(30, 40), fr[0].getLocation());
        long n = java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && w.isShowing()).count();
        assertEquals(1, n);
        // Cancel on the frame is expected to clear MyPro.ok.
        press(fr[0], "Cancel");
        assertFalse(MyPro.ok);
    }
}
