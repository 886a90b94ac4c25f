/*
 * Checks the file modes of myfile.exe. Each test writes its input files into a temporary folder
 * with put, sets the needed nser slots or txts names, and runs one mode with a file name and the
 * folder. It then reads the file back with get, or checks the error flag, nser slots or
 * Shared.pa(). Shared.reset() runs before each test. The helper ia packs search and replacement
 * strings one after another for the modes that need them.
 */
package com.mirovio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOpsTest
{
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards, so names such
     * as "f" and "out" never clash between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String dir;

    @Before public void setUp()
    {
        Shared.reset();
        dir = tmp.getRoot().getPath();
    }

    void put(String name, String text) throws Exception
    {
        // ISO-8859-1 maps each char from U+0000 to U+00FF to exactly one byte and back, so the
        // strings in the assertions stand byte for byte for the file contents.
        Files.write(new File(dir, name).toPath(), text.getBytes("ISO-8859-1"));
    }

    String get(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
    }

    /** The strings one after another in ia from 0; nser[10] their total length. */
    void ia(String... s)
    {
        int p = 0;
        // p keeps running across the strings with no separator, so ia("--", "+=") fills slots 0 to
        // 3 with '-', '-', '+', '=' and sets the total to 4; the length of each single string goes
        // into other nser slots.
        for (String t : s) for (char c : t.toCharArray()) mi.ia[p++] = c;
        mi.nser[10] = p;
    }

    @Test public void concatenateSkipsMissingInputs() throws Exception
    {
        put("a", "abc"); put("c", "de");
        // nser[7] gives the count of names; "none" is absent from dir, and the expected "abcde"
        // shows it is passed over while "a" and "c" are joined in order.
        mi.nser[7] = 3; mi.txts.addAll(Arrays.asList("a", "none", "c"));
        myfile.exe(2, "out", dir);
        assertEquals("abcde", get("out"));
    }

    @Test public void concatenateWithTooFewNamesWritesNothing() throws Exception
    {
        put("a", "abc");
        // Two names are announced but only one is given, and the test expects the error flag with
        // no output file created at all.
        mi.nser[7] = 2; mi.txts.add("a");
        myfile.exe(2, "out", dir);
        assertTrue(mi.err);
        assertFalse(new File(dir, "out").exists());
    }

    @Test public void missingFileIsError19() throws Exception
    {
        mi.nser[11] = 2;
        // The flag is cleared before each mode, so each mode listed must set it by itself for the
        // absent file "none".
        for (int m : new int[] {5, 6, 9, 10, 20, 23, 25, 26}) {
            mi.err = false;
            myfile.exe(m, "none", dir);
            assertTrue("case "+m, mi.err);
        }
    }

    @Test public void countDoesNotOverlap() throws Exception
    {
        // Scanning "aaaa xaa a" for "aa" without overlap finds offsets 0, 2 and 5, so 3; counting
        // overlaps would give 4.
        put("f", "aaaa xaa a");
        ia("aa");
        myfile.exe(5, "f", dir);
        assertEquals(3, mi.nser[2]);
    }

    @Test public void replace() throws Exception
    {
        put("f", "a--b-c--");
        ia("--", "+=");
        // nser[11] equals the length of "--"; both occurrences become "+=" while the lone '-'
        // between b and c stays.
        mi.nser[11] = 2;
        myfile.exe(6, "f", dir);
        assertEquals("a+=b-c+=", get("f"));
    }

    @Test public void length() throws Exception
    {
        put("f", "hello");
        myfile.exe(7, "f", dir);
        assertEquals(5, mi.nser[1]);
        // An absent file gives length 0 instead of keeping the 5 from the call before.
        myfile.exe(7, "none", dir);
        assertEquals(0, mi.nser[1]);
    }

    @Test public void remove() throws Exception
    {
        put("f", "x");
        myfile.exe(8, "f", dir);
        assertFalse(new File(dir, "f").exists());
    }

    @Test public void keepBlocks() throws Exception
    {
        put("f", "0123456789abcdefghijABCDEFGHIJklmnopqrst");
        mi.nser[7] = 3; mi.nser[10] = 4; mi.nser[9] = 10; mi.nser[16] = 6;
        // The expected result keeps three 4-character blocks, the ones at offsets 10, 20 and 30.
        myfile.exe(9, "f", dir);
        assertEquals("abcdABCDklmn", get("f"));
        mi.nser[9] = 4; // the last block reaches past the end: the file stays
        myfile.exe(9, "f", dir);
        assertTrue(mi.err);
        // When the call fails, the file is expected to be left as the first call wrote it.
        assertEquals("abcdABCDklmn", get("f"));
    }

    @Test public void delimiters() throws Exception
    {
        put("f", "a(b)c(d\u00e9)e");
        mi.nser[8] = '('; mi.nser[9] = ')';
        myfile.exe(10, "f", dir);
        // By default the text outside the pairs comes back with each opening delimiter kept and
        // each closing one dropped, and nser[2] counts the 2 pairs.
        assertEquals("a(c(e", Shared.pa());
        assertEquals(2, mi.nser[2]);
        mi.nser[41] = 1;
        myfile.exe(10, "f", dir);
        assertEquals("b)d\u0439)", Shared.pa());
        assertEquals(5, mi.nser[4]);
    }

    @Test public void directoryList() throws Exception
    {
        tmp.newFolder("d");
        put("d/x", ""); put("d/y", "");
        myfile.exe(16, dir+"/d", null);
        String[] l = Shared.pa().split("\\|");
        // The parts are sorted before comparing, so the test does not depend on the order of the
        // listing.
        Arrays.sort(l);
        assertArrayEquals(new String[] {"x", "y"}, l);
        assertEquals(4, mi.nser[3]);
    }

    @Test public void byteOrder() throws Exception
    {
        put("f", "123456789");
        myfile.exe(18, "f", dir);
        // Each full group of four bytes is reversed, 1234 to 4321 and 5678 to 8765, while the
        // trailing 9, which makes no full group, stays.
        assertEquals("432187659", get("f"));
    }

    @Test public void replaceThenNext() throws Exception
    {
        put("f", "yxyyxxy");
        ia("x", "X", "y", "Y");
        mi.nser[11] = 1; mi.nser[10] = 2; mi.nser[12] = 2; mi.nser[13] = 1;
        // In "yxyyxxy" each x becomes X and then the next y after it becomes Y: the x at 1 with
        // the y at 2, then the x at 4 and, skipping the x at 5, the y at 6; the y at 0 and the y
        // at 3 stay.
        myfile.exe(23, "f", dir);
        assertEquals("yXYyXxY", get("f"));
    }

    @Test public void modificationTime() throws Exception
    {
        put("f", "x");
        new File(dir, "f").setLastModified(1000000000000L);
        // 1e12 ms is 1e9 s: 1157 periods of 864000 s make 999648000 s, and the remaining 352000 s
        // are 352000000 ms, the two values checked below.
        myfile.exe(24, "f", dir);
        assertEquals(1157, mi.nser[2]);
        assertEquals(352000000, mi.nser[1]);
    }

    @Test public void toUtf8WithBom() throws Exception
    {
        put("f", "a\u00e9");
        myfile.exe(25, "f", dir);
        // The expected bytes are EF BB BF, then 'a', then D0 B9, the UTF-8 form of U+0439, which
        // is how the byte E9 is read.
        assertEquals("\u00ef\u00bb\u00bfa\u00d0\u00b9", get("f"));
    }

    @Test public void replaceSpan() throws Exception
    {
        put("f", "a<x>b<<y>>c<z");
        ia("<", ">", "#");
        mi.nser[11] = 1; mi.nser[12] = 1;
        myfile.exe(26, "f", dir);
        // Each span from an opening delimiter to the first closing one after it becomes '#':
        // "<<y>" ends at the first '>' and leaves the second, and "<z" is never closed, so it
        // stays.
        assertEquals("a#b#>c<z", get("f"));
        put("f", "a<<x>>b<<z>");
        ia("<<", ">>", "#");
        mi.nser[11] = 2; mi.nser[12] = 2;
        myfile.exe(26, "f", dir);
        // The second span "<<z>" has no ">>", so it is left as it is.
        assertEquals("a#b<<z>", get("f"));
        put("f", "a[x]y]]b/* x * y */c");
        ia("[", "]]", "#");
        // nser[12] stays 2 from the call before, matching "]]", so the single ']' after x does not
        // end the span and "[x]y]]" as a whole becomes '#'.
        mi.nser[11] = 1;
        myfile.exe(26, "f", dir);
        ia("/*", "*/");
        mi.nser[11] = 2;
        myfile.exe(26, "f", dir);
        assertEquals("a#bc", get("f"));
    }
}
