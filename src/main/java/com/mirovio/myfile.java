/*
 * Runs one file, image or dialog operation per call of exe, picked by the number m, on a path
 * built from dir1 and ff1. Numeric arguments come from fixed slots of mi.nser and byte patterns
 * from mi.ia. Text arguments are taken from MyPro.txt after each mi.settxt() call, so those calls
 * must follow the order in which a case expects its arguments. Results return the same way: counts
 * and sizes go into mi.nser, text goes into mi.pa (nser[4] start, nser[5] length, nser[3] next
 * position), and dialog outcomes go into mi.rl[55]. Problems are handed to mi.error with a code or
 * to mi.erex with the exception, and a set mi.err stops the work.
 */
package com.mirovio;

import com.vk.ImageFileView;
import com.vk.ImageFilter;
import com.vk.ImagePreview;
import com.vk.Img2eps;
import com.vk.MyPro;
import com.vk.MyRW;
import com.vk.anyFilter;
import com.vk.fileForm;
import com.vk.fileFrame;
import com.vk.vkFileView;
import com.vk.webForm;
import com.vku.genPro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.beans.PropertyVetoException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;

/**
 * Has no fields of its own. Every input and output passes through fields of mi and MyPro, so the
 * result of a call depends on what earlier calls left in them.
 */
public class myfile
{
    /**
     * m selects the case. ff1 is a file name or, in some cases, a selector such as "here" or "*1".
     * dir1, when not null, is prepended to ff1. An m without a case does nothing.
     */
    static public void exe(final int m, final String ff1, final String dir1)
    {
        String f1, txt;

        // If mi.err is already set on entry, no case runs at all.
        if (mi.err) return;

        // With dir1 "data" and ff1 "a.txt", f1 becomes "data/a.txt". Cases 3, 12, 16 and parts of
        // 4 and 22 use ff1 or dir1 directly instead of f1.
        if (dir1!=null) f1=dir1+"/"+ff1;
        else f1=ff1;

        switch(m) {
            // Works in three passes: it sizes every input, reads each input into its slice of one
            // buffer, then writes the buffer out, so the whole result is held in memory.
            case 2: { // concatenate nser[7] files into one output file
                // nser[7] gives the number of input names. Each name is fetched in turn with
                // mi.settxt().
                int n2 = mi.nser[7];
                // The output path is fixed here, before the loop reuses f1 for the input names.
                File fout = new File(f1);
                boolean exists[] = new boolean[n2];
                // off holds prefix sums of the input sizes. For sizes 10, 0 and 5 it becomes 0,
                // 10, 10, 15, and off[n2] is the total.
                int off[] = new int[n2+1];
                int length[] = new int[n2];
                off[0]=0;

                File f[] = new File[n2];

                for (int i=0; i<n2; i++) {
                    // Each input name is taken from MyPro.txt right after mi.settxt(). An error
                    // during this step returns before anything has been written.
                    mi.settxt(); if(mi.err) return;
                    txt=MyPro.txt;
                    if (dir1!=null) f1=dir1+"/"+txt;
                    else f1=txt;
                    f[i]=new File(f1);
                    exists[i] = f[i].exists();
                    length[i]=0;
                    // A missing input counts as zero bytes, so it adds nothing to the output.
                    if (exists[i]) length[i] = (int)f[i].length();

                    off[i+1]=off[i]+length[i];
                }

                // The buffer size is the sum of all input sizes, off[n2].
                byte b1[] = new byte[off[n2]];
                for (int i=0; i<n2; i++) {
                    if (exists[i]) {
                        try {
                            DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(f[i])));
                            din.readFully(b1, off[i], length[i]);
                            din.close();
                        } catch (IOException ex) {
                            // After a failed read the loop goes on. The unread slice keeps its
                            // zero bytes.
                            mi.erex(" ", ex);
                        }
                    }
                }

                try {
                    // Creates or truncates the output file, even when some inputs were missing.
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fout));
                    DataOutputStream dout = new DataOutputStream(out);
                    dout.write(b1);
                    out.flush();
                    dout.close();
                } catch (IOException ex)  {
                    mi.erex(" ", ex);
                }
                break;
            }
            case 3: { // open a file or url: *1 - file, *2 - http, *3 - resource
                // By default the URL is "file:" plus ff1, and dir1 is not applied.
                String newURL = "file:"+ff1;
                // A "*" selector takes the real name or address from the next text argument. A "*"
                // value other than "*1", "*2" or "*3" leaves newURL as "file:" followed by the
                // selector itself.
                if (ff1.startsWith("*")) {
                    mi.settxt(); if(mi.err) return;
                    if (ff1.equals("*1"))
                        newURL = "file:"+MyPro.txt;
                    if (ff1.equals("*2"))
                        newURL = "http://"+MyPro.txt;
                    if (ff1.equals("*3"))
                        // a missing resource gives "null", which webForm refuses with an IOException
                        newURL = String.valueOf(myfile.class.getResource("/resources/"+MyPro.txt));
                }

                try {
                    // Any IOException from webForm is passed to mi.erex.
                    new webForm(newURL);
                } catch (IOException ex)  {
                    mi.erex(" ", ex);
                }
                break;
            }
            case 4: { // file selection form; nser[41]: digit 1 - position mode, digit 2 - size mode
                // The working directory is handed to the form through MyPro.wdir.
                MyPro.wdir=dir1;
                String f;

                // Keeps the last two decimal digits of nser[41]. For 1234, n12 is 34, so n1 (size
                // mode) is 3 and n (position mode) is 4.
                int n12=mi.nser[41]-mi.nser[41]/100*100;
                int n1=n12/10;
                int n=n12-n1*10;
                // Position mode 0 sets MyPro.x to -1. Mode 1 uses nser[16] and nser[17]. Mode 2
                // adds MyPro.xmf and MyPro.ymf to them. Any other digit leaves MyPro.x and MyPro.y
                // as earlier calls left them.
                switch (n){
                    case 0:   MyPro.x=-1; break;
                    case 1:   MyPro.x=mi.nser[16]; MyPro.y=mi.nser[17]; break;
                    case 2:   MyPro.x=mi.nser[16]+MyPro.xmf; MyPro.y=mi.nser[17]+MyPro.ymf; break;
                    default: break;
                }
                // Size mode 0 zeroes MyPro.nx and MyPro.ny. Mode 1 copies nser[21] and nser[22].
                // Other digits keep the old values.
                switch (n1) {
                    case 0: MyPro.nx=0; MyPro.ny=0; break;
                    case 1: MyPro.nx=mi.nser[21]; MyPro.ny=mi.nser[22]; break;
                    default: break;
                }
                // For "here", the directory comes from the next text argument. MyPro.txt is then
                // replaced by the chars of mi.pa starting at nser[9], nser[10] long, and the form
                // gets that text through MyPro.txt.
                if (ff1.equals("here")) {
                    mi.settxt(); if(mi.err) return;
                    f = MyPro.txt;
                    MyPro.txt=new String(mi.pa, mi.nser[9], mi.nser[10]);
                }
                else
                    f = dir1;
                // fk and fs go into the form through MyPro and are read back after it returns.
                MyPro.fk=mi.nser[27];
                MyPro.fs=mi.nser[28];

                // nser[8] selects the last constructor argument. Only the false branch yields the
                // thread afterwards.
                if (mi.nser[8]==0) {
                    new fileForm(mi.parent, f, ff1, mi.nser[11], mi.nser[1], false);
                    Thread.yield();
                }
                else { new fileForm(mi.parent, f, ff1, mi.nser[11], mi.nser[1], true); }

                // The results are read from MyPro once the fileForm constructor has returned.
                mi.nser[1]=MyPro.nc;
                mi.nser[27]=MyPro.fk;
                mi.nser[28]=MyPro.fs;

                // For "here", the text left in MyPro.txt is appended to mi.pa at nser[3]. With
                // nser[3]=100 and 12 chars, nser[4] becomes 100, nser[3] becomes 112 and nser[5]
                // becomes 12.
                if (ff1.equals("here")) {
                    char cc[] = MyPro.txt.toCharArray();
                    int ll = cc.length, p=mi.nser[3];
                    mi.tttr(cc, mi.pa, 0, p, ll);
                    mi.nser[4]=p;
                    mi.nser[3]+=ll;
                    mi.nser[5]=ll;
                }
                // mi.rl[55] is set to 1 when MyPro.ok is true and to 2 otherwise.
                if (MyPro.ok)   mi.rl[55]=1;
                else            mi.rl[55]=2;
                break;
            }
            case 5: { // count occurrences of a byte string in a file
                File fo5 = new File(f1);
                if (fo5.exists()) {
                    // The count is reset first, so a missing file (error 19) leaves nser[2] as it
                    // was and any existing file ends with a fresh count.
                    mi.nser[2]=0;
                    int l5 = (int)fo5.length();
                    // One byte beyond the file length is allocated.
                    byte[] b1 = new byte[l5+1];
                    try {
                        DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(fo5)));
                        din.readFully(b1, 0, l5);
                        din.close();
                    } catch (IOException ex) {
                        mi.erex(" ", ex);
                    }
                    // The pattern is nser[10] values of mi.ia starting at nser[9]. Each one is
                    // narrowed to its low 8 bits.
                    int l1=mi.nser[10];
                    byte[] b2 = new byte[l1+1];
                    int p1=mi.nser[9];
                    for (int i=0; i<l1; i++){
                        b2[i]=(byte)mi.ia[p1];
                        p1++;
                    }

                    // The scan jumps to the next byte equal to the pattern's first byte and then
                    // checks the remaining bytes.
                    int i1=0;
                    int n5=0;
                    while (!(i1 >= l5 || b1[i1] == b2[0])) i1++;
                    while (i1 != l5) {
                        boolean notEqual=false;
                        if (l1>1) {
                            int j=1;
                            // Compares pattern bytes 1..l1-1 against the file. A break before j
                            // reaches l1 marks a mismatch.
                            for ( ; j<l1; j++) if (!(b1[i1+j]==b2[j])) break;
                            if (j<l1) notEqual=true;
                        }
                        if (!notEqual) {
                            n5++;
                            // After a match the scan jumps past the whole match, so matches never
                            // overlap: pattern "aa" in "aaa" counts 1. After a mismatch the scan
                            // moves one byte on.
                            i1+=l1;
                        }
                        else i1++;
                        while (!(i1 >= l5 || b1[i1] == b2[0])) i1++;
                        if (i1==l5) break;

                    }
                    // For the file "abcab" and pattern "ab", matches at 0 and 3 give nser[2]=2.
                    mi.nser[2]=n5;
                }
                else {
                    mi.error(19);
                }

                break;
            }
            // The whole file is rebuilt in memory and then written back over itself.
            case 6: { // replace every occurrence of string 1 by string 2 in a file
                File fo6 = new File(f1);
                if (fo6.exists()) {
                    int l6 = (int)fo6.length();
                    byte[] b1 = new byte[l6+1];
                    try {
                        DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(fo6)));
                        din.readFully(b1, 0, l6);
                        din.close();
                    } catch (IOException ex) {
                        mi.erex(" ", ex);
                    }
                    // nser[10] is the combined length of both strings and nser[11] is the length
                    // of the searched one. For 7 and 3, a 3-byte string is replaced by a 4-byte
                    // one.
                    int i2=mi.nser[10];
                    int l2=mi.nser[11];
                    int l3=i2-l2;

                    byte[] b2=new byte[l2+1], b3=new byte[l3];
                    int p1=mi.nser[9];
                    for (int i=0; i<l2; i++){
                        b2[i]=(byte)mi.ia[p1];
                        p1++;
                    }
                    for (int i=0; i<l3; i++){
                        b3[i]=(byte)mi.ia[p1];
                        p1++;
                    }

                    // The result grows in a ByteArrayOutputStream, so the output may be longer or
                    // shorter than the input.
                    ByteArrayOutputStream array = new ByteArrayOutputStream();
                    int i1=0;

                    // Bytes before the first candidate are copied through unchanged.
                    while (!(i1 >= l6 || b1[i1] == b2[0])) {
                        array.write(b1, i1, 1);
                        i1++;
                    }
                    while (i1 != l6) {
                        boolean notEqual=false;
                        if (l2>1) {
                            int j=1;
                            for ( ; j<l2; j++) if (!(b1[i1+j]==b2[j])) break;
                            if (j<l2) notEqual=true;
                        }
                        // On a match, the replacement is written and the input skips l2 bytes. On
                        // a mismatch, one input byte is copied and the scan moves on. Replacing
                        // "ab" by "Q" in "xaby" gives "xQy".
                        if (!notEqual) {
                            array.write(b3, 0, l3);
                            i1+=l2;
                        }
                        else
                            array.write(b1, i1++, 1);

                        // Copies bytes up to the next possible start of string 1.
                        while (!(i1 >= l6 || b1[i1] == b2[0])) {
                            array.write(b1, i1, 1);
                            i1++;
                        }
                        if (i1==l6) break;

                    }
                    byte[] ba = array.toByteArray();
                    try {
                        // Opening the FileOutputStream truncates the file. The new content was
                        // fully built beforehand.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fo6));
                        DataOutputStream dout = new DataOutputStream(out);
                        dout.write(ba);
                        out.flush();
                        dout.close();
                    } catch (IOException ex)  {
                        mi.erex(" ", ex);
                    }
                }
                else {
                    mi.error(19);
                }

                break;
            }
            case 7: { // file length, 0 if there is no file
                File fo7 = new File(f1);
                // nser[1] is 0 for a missing file. Otherwise it is the length narrowed from long
                // to int.
                mi.nser[1] = 0;
                if (fo7.exists())
                    mi.nser[1] = (int)fo7.length();
                break;
            }
            case 8: { // remove file
                File fo8 = new File(f1);
                // The boolean result of delete is not checked, and nothing is reported either way.
                if (fo8.exists()) fo8.delete();
                break;
            }
            // For nser[9]=4, nser[10]=2, nser[7]=3 and nser[16]=1, bytes 4-5, 7-8 and 10-11 are
            // kept, 6 bytes in all, and they replace the file.
            case 9: { // keep nser[7] blocks of nser[10] bytes (start nser[9], gap nser[16]) in the same file
                File fo9 = new File(f1);
                if (!fo9.exists()) {
                    mi.error(19);
                    return;
                }
                int ln = mi.nser[7];
                int l = mi.nser[10];
                // L is the total kept size, which is the block length times the block count.
                int L = l*ln;
                byte[] b = new byte[L];
                // try-with-resources closes the input even when a read fails.
                try (DataInputStream din9 = new DataInputStream(new BufferedInputStream(new FileInputStream(fo9)))) {
                    // If the file ends inside a skip or a block, readFully throws EOFException,
                    // which goes to the catch below and returns.
                    din9.skipBytes(mi.nser[9]);
                    int ps1 = 0;
                    din9.readFully(b, ps1, l);
                    // The first block follows the start offset directly. Every later block is
                    // preceded by a gap of nser[16] bytes.
                    int n9=1;
                    while (n9<ln) {
                        din9.skipBytes(mi.nser[16]);
                        ps1+=l;
                        din9.readFully(b, ps1, l);
                        n9++;
                    }
                } catch (IOException ex) {
                    mi.erex("f-divi read: ", ex);
                    return;
                }
                // Reading is finished before this stream truncates the same file; a failed read
                // leaves the file as it was.
                try {
                    BufferedOutputStream out9 = new BufferedOutputStream(new FileOutputStream(fo9));
                    DataOutputStream d9out = new DataOutputStream(out9);
                    d9out.write(b, 0, L);
                    out9.flush();
                    d9out.close();
                } catch (IOException ex)  {
                    mi.erex("f-divi write: ", ex);
                }
                break;
            }
            // nser[8] is the opening delimiter byte and nser[9] the closing one. nser[2] counts
            // the delimiters written to the output. For "a(b)c" with '(' and ')', mode 0 gives
            // "a(c" and any other mode gives "b)", with nser[2]=1 in both.
            case 10: { // text outside (nser[41]==0) or inside the delimiters nser[8]..nser[9]
                File fo10 = new File(f1);
                if (!fo10.exists()) {
                    mi.error(19);
                    return;
                }
                int l10 = (int)fo10.length();
                // A failed read is passed to mi.erex and the scan continues over zero bytes.
                byte[] b10 = new byte[l10+1];
                try {
                    DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(fo10)));
                    din.readFully(b10, 0, l10);
                    din.close();
                } catch (IOException ex) {
                    mi.erex(" ", ex);
                }

                byte[] b2 = new byte[2];
                b2[0]=(byte)mi.nser[8];
                b2[1]=(byte)mi.nser[9];

                ByteArrayOutputStream array = new ByteArrayOutputStream();
                int i1=0;
                int ny=0;

                // Text before the first opening delimiter is kept only in mode 0.
                while (!(i1 >= l10 || b10[i1] == b2[0])) {
                    if (mi.nser[41]==0)
                        array.write(b10, i1, 1);
                    i1++;
                }
                // Each pass handles one delimited section. In mode 0 the opening delimiter is
                // written, and in the other modes the inside bytes are written.
                while (i1 != l10) {
                    int i2=0;
                    if (mi.nser[41]==0){
                        array.write(b2, i2, 1);
                        ny++;
                    }
                    i1++;
                    // Moves to the closing delimiter. Nested openers are treated as plain inside
                    // bytes.
                    while (!(i1 >= l10 || b10[i1] == b2[1])) {
                        if (mi.nser[41]!=0)
                            array.write(b10, i1, 1);
                        i1++;
                    }
                    // If a section has no closing delimiter, the scan ends here. Mode 0 has
                    // already written the opener, and the other modes have written the inside text
                    // without a closer.
                    if (i1 == l10) break;
                    i1++;

                    // The closing delimiter is written only outside mode 0, right after the inside
                    // text.
                    if (mi.nser[41]!=0){
                        array.write(b2, 1, 1);
                        ny++;
                    }

                    // Text up to the next opener is kept only in mode 0.
                    while (!(i1 >= l10 || b10[i1] == b2[0])) {
                        if (mi.nser[41]==0)
                            array.write(b10, i1, 1);
                        i1++;
                    }

                }

                // Output bytes become chars of mi.pa at nser[3]. Values 0..127 stay as they are,
                // and a negative byte b becomes char b+1104, so -1 gives 1103.
                byte[] b0 = array.toByteArray();
                int i0=mi.nser[3];
                for (int i=0; i<b0.length; i++) {
                    int s=b0[i]; if (s<0) s+=1104; mi.pa[i0+i]=(char)s;
                }
                // nser[4] gets the start, nser[3] moves past the text, and nser[5] gets its
                // length.
                mi.nser[4]=i0;
                mi.nser[3]=i0+b0.length;
                mi.nser[5]=b0.length;
                mi.nser[2]=ny;

                break;
            }
            // A negative nser[7] reads line -nser[7] into mi.pa. A positive one writes text from
            // mi.pa as line nser[7]. Zero does nothing.
            case 11: { // read (nser[7]<0) or write (nser[7]>0) the n-th line of a file
                File fo11 = new File(f1);
                int n2 = mi.nser[7];
                if (n2<0) {
                    n2=-n2;
                    if (fo11.exists()) {
                        String txt11 = MyRW.readLine(f1, n2);
                        // When MyRW.readLine gives null, the case ends with mi.pa and nser
                        // untouched.
                        if (txt11==null) break;
                        int ll = txt11.length();
                        char str[] = txt11.toCharArray();
                        // The line is copied into mi.pa at nser[3], and nser[3] then moves past
                        // it.
                        int i11 = mi.nser[3];
                        for (int i=0; i<ll; i++) mi.pa[i11+i] = str[i];
                        mi.nser[4]=i11;
                        i11+=ll;
                        mi.nser[3]=i11;
                        // Only the raise of npa depends on the test. nser[6] is set to npa every
                        // time.
                        if (mi.npa<i11) mi.npa=i11; mi.nser[6]=mi.npa;
                        mi.nser[5]=ll;
                    } else {
                        // A missing file during a read gives error 23, not the 19 used by other
                        // cases.
                        mi.error(23);
                        return;
                    }
                }
                else { if (n2>0) {
                    int i1=mi.nser[9];
                    int ll1=mi.nser[10];
                    // MyPro.ok carries the nser[41] flag into writeLine and is set back to true
                    // afterwards.
                    if (mi.nser[41]==0) MyPro.ok=true;
                    else                MyPro.ok=false;
                    // The written text is nser[10] chars of mi.pa starting at nser[9].
                    MyRW.writeLine(new String(mi.pa, i1, ll1), f1, n2);
                    MyPro.ok=true;
                }}
                break;
            }
            // After a Select or Image approval, the chosen path goes into mi.pa at nser[3].
            // mi.rl[55] becomes 1 on approve, 2 on cancel and -1 on any other result.
            case 12: { // file chooser: nser[11] 0 - any file, 1 - image, 2 - filtered by a '|' list
                // fc starts as null, so each branch builds its own chooser.
                JFileChooser fc=null;
                // The chooser opens at the absolute path of ff1, and dir1 is not applied.
                File f0 = new File(ff1);
                int i1=mi.nser[3];
                int l=0;
                switch (mi.nser[11]) {
                    case 0:
                        if (fc==null) fc=new JFileChooser(f0.getAbsolutePath());
                        Dimension fcs = new Dimension();
                        fcs.setSize(800, 600); fc.setPreferredSize(fcs);
                        fc.setFileView(new vkFileView());
                        // showDialog blocks until the user closes the dialog.
                        int r=fc.showDialog(mi.parent, "Select");
                        // These values are reset before the result is checked. A cancel leaves l
                        // at 0, so nser[5] becomes 0 and nser[3] stays where it was.
                        mi.nser[5]=0; mi.rl[55]=-1;
                        if (r==JFileChooser.CANCEL_OPTION) mi.rl[55]=2;
                        if (r==JFileChooser.APPROVE_OPTION) {
                            mi.rl[55]=1;
                            // The absolute path is always used, so the test against MyPro.mdir
                            // works on full paths.
                            String name = fc.getSelectedFile().getAbsolutePath();
                            char[] cc = name.toCharArray();
                            i1=mi.nser[3];
                            mi.nser[4]=i1;
                            l = name.length();
                            // For mdir "C:\app" and name "C:\app\img\a.png", k becomes 7 after the
                            // separator is skipped, and "img/a.png" (9 chars) is stored. The
                            // prefix test ignores case; "C:\app2\a.png" is not inside "C:\app".
                            int k = MyPro.mdir.length();
                            boolean b=false;
                            // names inside the main directory are stored relative to it
                            if ((l>k)&&(MyPro.mdir.toLowerCase().equals(name.substring(0, k).toLowerCase()))&&(cc[k]=='/'||cc[k]=='\\')) {k++; for (int i=k; i<l; i++) if (cc[i]=='\\') cc[i]='/'; l-=k;
                                for (int i=0; i<l; i++) mi.pa[i1+i] = cc[k+i]; b=true;
                            }
                            // A path outside MyPro.mdir is stored whole, with every '\\' turned
                            // into '/'.
                            if (!b) { for (int i=0; i<l; i++) if (cc[i]=='\\') cc[i]='/'; for (int i=0; i<l; i++) mi.pa[i1+i] = cc[i]; }
                        }

                        // The first two branches update nser[5], nser[3], npa and nser[6] after
                        // any dialog result. With l at 0 these updates leave the position where it
                        // was.
                        mi.nser[5]=l;
                        i1+=l; mi.nser[3]=i1;
                        if (mi.npa<i1) mi.npa=i1; mi.nser[6]=mi.npa;
                        break;
                    case 1:
                        if (fc==null) fc=new JFileChooser(f0.getAbsolutePath());
                        fcs = new Dimension();
                        fcs.setSize(800, 600); fc.setPreferredSize(fcs);

                        // Only the image filter is offered, because the accept-all filter is
                        // turned off. A preview panel is attached to the chooser.
                        fc.addChoosableFileFilter(new ImageFilter());
                        fc.setAcceptAllFileFilterUsed(false);
                        fc.setFileView(new ImageFileView());
                        fc.setAccessory(new ImagePreview(fc));

                        r=fc.showDialog(mi.parent, "Image");
                        mi.nser[5]=0; mi.rl[55]=-1;
                        if (r==JFileChooser.CANCEL_OPTION) mi.rl[55]=2;
                        if (r==JFileChooser.APPROVE_OPTION) {
                            mi.rl[55]=1;
                            String name = fc.getSelectedFile().getAbsolutePath();
                            char[] cc = name.toCharArray();
                            i1=mi.nser[3];
                            mi.nser[4]=i1;
                            l = name.length();
                            int k = MyPro.mdir.length();
                            boolean b=false;
                            // The relative-path rule is the same as in the branch above.
                            if ((l>k)&&(MyPro.mdir.toLowerCase().equals(name.substring(0, k).toLowerCase()))&&(cc[k]=='/'||cc[k]=='\\')) {k++; for (int i=k; i<l; i++) if (cc[i]=='\\') cc[i]='/'; l-=k;
                                for (int i=0; i<l; i++) mi.pa[i1+i] = cc[k+i]; b=true;
                            }
                            if (!b) { for (int i=0; i<l; i++) if (cc[i]=='\\') cc[i]='/'; for (int i=0; i<l; i++) mi.pa[i1+i] = cc[i]; }
                        }

                        mi.nser[5]=l;
                        i1+=l; mi.nser[3]=i1;
                        if (mi.npa<i1) mi.npa=i1; mi.nser[6]=mi.npa;
                        break;
                    case 2:
                        // The filter list comes from the next text argument, split on '|', and is
                        // stored in MyPro.tt before the chooser and its anyFilter are built.
                        mi.settxt(); if(mi.err) return;
                        MyPro.tt=MyPro.split(MyPro.txt, '|');
                        if (fc==null) fc=new JFileChooser(f0.getAbsolutePath());
                        fcs = new Dimension();
                        fcs.setSize(800, 600); fc.setPreferredSize(fcs);
                        fc.addChoosableFileFilter(new anyFilter());
                        fc.setAcceptAllFileFilterUsed(false);
                        fc.setFileView(new vkFileView());

                        r=fc.showDialog(mi.parent, "Select");
                        mi.nser[5]=0; mi.rl[55]=-1;
                        if (r==JFileChooser.CANCEL_OPTION) mi.rl[55]=2;
                        if (r==JFileChooser.APPROVE_OPTION) {
                            mi.rl[55]=1;
                            String name = fc.getSelectedFile().getAbsolutePath();
                            char[] cc = name.toCharArray();
                            i1=mi.nser[3];
                            mi.nser[4]=i1;
                            l = name.length();
                            int k = MyPro.mdir.length();
                            boolean b=false;
                            if ((l>k)&&(MyPro.mdir.toLowerCase().equals(name.substring(0, k).toLowerCase()))&&(cc[k]=='/'||cc[k]=='\\')) {k++; for (int i=k; i<l; i++) if (cc[i]=='\\') cc[i]='/'; l-=k;
                                // Copies the chars with mi.tttr instead of a loop, starting at
                                // index k of cc.
                                mi.tttr(cc, mi.pa, k, i1, l); b=true;
                            }
                            if (!b) { for (int i=0; i<l; i++) if (cc[i]=='\\') cc[i]='/'; mi.tttr(cc, mi.pa, 0, i1, l); }

                            // In this branch the position values are updated only after an
                            // approval. A cancel leaves nser[5] at 0 from the reset above.
                            mi.nser[5]=l;
                            i1+=l; mi.nser[3]=i1;
                            if (mi.npa<i1) mi.npa=i1; mi.nser[6]=mi.npa;
                        }
                        break;
                    default: break;
                }
                break;
            }
            // Modes 0 and 2 give gray images and modes 1 and 3 give color images. Modes 0 and 1
            // add the EPS header and trailer. Modes 4 and 5 are passed to Img2eps as 0 and 1.
            case 13: { // image to EPS (hex format); modes 4 and 5 via Img2eps
                int l=f1.length();
                // Only the last three chars of the name are checked, ignoring case. "pic.PNG"
                // passes, and "a.jpeg" gives error 58 unless ff1 is "here".
                String ext=f1.substring(l-3, l).toLowerCase();
                if (!ext.equals("gif")
                    && !ext.equals("jpg")
                    && !ext.equals("png")
                    && !ff1.equals("here")
                    ) {
                    mi.error(58); return;
                }
                // The output name is the 42 chars of mi.sss starting at index 70, trimmed. dir1 is
                // prepended when present.
                String fout = new String(mi.sss, 70, 42).trim();
                if (dir1!=null) fout=dir1+"/"+fout;

                // A mode outside 0..5 gives error 59 before any file is touched.
                int mode1=mi.nser[11]; if (mode1<0 || mode1>5) { mi.error(59); return; }
                if (mode1==4 || mode1==5) {
                    try {
                        new Img2eps(f1, fout, mode1-4);
                    } catch (Exception e) { mi.erex(" ", e); }
                    return;
                }

                boolean isBW = true;
                if (mode1==1 || mode1==3) isBW = false;

                // b3 holds one hex digit index per nibble: 2 for a gray pixel and 6 for an RGB
                // pixel.
                byte b3[] = new byte[isBW ? 2 : 6];

                final char[] hexa = new char[] { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

                BufferedImage bimg = null;
                File fo = null;
                try {
                    // "here" takes image nser[7] from MyPro.getImage instead of reading the file.
                    if (!ff1.equals("here"))
                        bimg = ImageIO.read(new File(f1));
                    else
                        bimg = MyPro.getImage(mi.nser[7]);

                    // A null image, such as ImageIO.read returns for a format it cannot decode,
                    // gives error 63 before the output file is created.
                    if (bimg==null) { mi.error(63); return; }
                    mi.nser[12] = bimg.getWidth();
                    mi.nser[13] = bimg.getHeight();

                    int width = mi.nser[12];
                    int height = mi.nser[13];
                    // nser[25] is the scale in units of 1/10000. With 5000 and a 301x200 image, sc
                    // is 0.5 and the bounding box is 151 by 100, because ceil(150.5) is 151.
                    double sc = mi.nser[25]*.0001;
                    int wf=(int)Math.ceil(sc*width);
                    int hf=(int)Math.ceil(sc*height);
                    fo = new File(fout);
                    PrintWriter out = new PrintWriter(new FileWriter(fo));
                    // The masks pick the 8-bit red, green and blue fields out of the int that
                    // getRGB returns. Alpha is ignored.
                    ColorModel colorModel = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);

                    // Modes 2 and 3 write only the image program, without the header, bounding box
                    // or scale.
                    if (mode1 < 2) {
                        out.println("%!PS-Adobe-2.0 EPSF-1.2");
                        out.println("%%Title: EPS file from "+f1);
                        out.println("%%Creator: vkACL program by John Sample");
                        out.println("%%CreationDate: "+MyPro.getTime());
                        out.println("%%BoundingBox: 0 0 "+wf+" "+hf);
                        String scs=MyPro.douStr(sc);
                        out.println(" "+scs+" "+scs+" scale");
                    }
                
                    if (mode1 == 0 || mode1 == 2) { // gray image
                        out.println(" /picstr "+width+" string def");
                        // The matrix [w 0 0 -h 0 h] maps image row 0 to the top of the unit square
                        // in PostScript, so rows are written from the top down.
                        out.println(" /psppic {gsave "+width+" "+height+" 8 ["+width+" 0 0 -"+height+" 0 "+height+"]");
                        out.println(" {currentfile picstr readhexstring pop} image grestore } def");
                        out.println(" 0 0 translate "+width+" "+height+" scale");
                        out.println(" psppic");
                        for (int y=0; y < height; y++) {
                            for (int x=0; x < width; x++) {
                                int pixel = bimg.getRGB(x, y);
                                // Gray is the plain average. (200,100,51) gives 117, written as
                                // the hex digits 7 and 5, "75".
                                int gray=(colorModel.getRed(pixel)+colorModel.getGreen(pixel)+colorModel.getBlue(pixel))/3;

                                b3[0]=(byte)Math.floor(gray/16d); b3[1]=(byte)(gray-16*b3[0]); out.print(""+hexa[b3[0]]+hexa[b3[1]]);
                            }
                            out.println();
                        }
                    }
                    if (mode1 == 1 || mode1 == 3) { // color image
                        // Each row of the color image is written as width*3 bytes in hex, in red,
                        // green, blue order.
                        out.println("save 15 dict begin /xpoints "+width+" def /ypoints "+height+" def");
                        out.println("/xpixels "+width+" def /ypixels "+height+" def /rasterbytes "+(width*3)+" def");
                        out.println("/bitspercomponent 8 def /xunits xpixels xpoints div def /yunits ypixels ypoints div def");
                        out.println("/coords [xunits 0 0 yunits neg 0 ypixels] def /picstr rasterbytes string def");
                        out.println("/readimage { currentfile picstr readhexstring pop } def");
                        out.println("xpixels ypixels bitspercomponent coords /readimage load");
                        out.println("false 3 colorimage");
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                int pixel=bimg.getRGB(x, y);
                                int r=colorModel.getRed(pixel),
                                    g=colorModel.getGreen(pixel),
                                    b=colorModel.getBlue(pixel);

                                // Each channel is split into a high and a low nibble. r=255 gives
                                // 15 and 15, written "FF".
                                b3[0]=(byte)Math.floor(r/16d); b3[1]=(byte)(r-16*b3[0]);
                                b3[2]=(byte)Math.floor(g/16d); b3[3]=(byte)(g-16*b3[2]);
                                b3[4]=(byte)Math.floor(b/16d); b3[5]=(byte)(b-16*b3[4]);
                                out.print(""+hexa[b3[0]]+hexa[b3[1]]+hexa[b3[2]]+hexa[b3[3]]+hexa[b3[4]]+hexa[b3[5]]);
                            }
                            out.println();
                        }
                        out.println("end restore");
                    }
                    if (mode1 < 2) out.println("%%Trailer");
                    // Closing the PrintWriter flushes all the buffered text into the file.
                    out.close();
                    Thread.yield();
                } catch (IOException ex)  {
                    mi.erex(" ", ex);
                }
                
                break;
            }
            // Writes one byte per pixel with no header. The gray value is a weighted sum whose
            // weights come from color nser[29].
            case 14: { // image to binary gray bytes weighted by color nser[29]
                int l=f1.length();
                String ext=f1.substring(l-3, l).toLowerCase();
                if (!ext.equals("gif")
                    && !ext.equals("jpg")
                    && !ext.equals("png")
                    && !ff1.equals("here")
                    ) {
                    mi.error(58); return;
                }
                String fout = new String(mi.sss, 70, 42).trim();
                if (dir1!=null) fout=dir1+"/"+fout;

                BufferedImage bimg;
                File fo;
                try {
                    if (!ff1.equals("here")) bimg = ImageIO.read(new File(f1));
                    else bimg = MyPro.getImage(mi.nser[7]);
                    if (bimg==null) { mi.error(63); return; }
                    mi.nser[12] = bimg.getWidth();
                    mi.nser[13] = bimg.getHeight();

                    int width = mi.nser[12];
                    int height = mi.nser[13];
                    // The whole output is built in memory and written in one call.
                    byte b[] = new byte[width*height];
                    // cnb is 1/26 of the total size. For 2600 bytes it is 100, and each time i
                    // passes another 100 one progress mark is removed, at most 25 times.
                    int cnb=b.length/26, cn=cnb, c=0;

                    if (mi.ipb!=null) { mi.ipb.setString("#########################"); Thread.yield(); }

                    fo = new File(fout);

                    // nser[29] is a 1-based index into mi.cols. Each channel's weight is that
                    // color's component divided by 255, so pure red (255,0,0) keeps only the red
                    // channel.
                    int l1=mi.nser[29]-1;
                    Color cl=mi.cols[l1];
                    double r0=cl.getRed()/255.0, g0=cl.getGreen()/255.0, b0=cl.getBlue()/255.0, gray;
                    int ny, i=0;
                    BufferedOutputStream obout = new BufferedOutputStream(new FileOutputStream(fo));
                    DataOutputStream oout = new DataOutputStream(obout);
                    final ColorModel colorModel = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);
                    for (int y=0; y<height; y++) {
                        // With nser[40]==1 rows go top to bottom. Any other value writes the
                        // bottom row first.
                        if (mi.nser[40]==1) ny=y; else ny=height-1-y; // no reverse in y to 0,0 axe
                        for (int x=0; x<width; x++) {
                            int pixel = bimg.getRGB(x, ny);
                            gray=colorModel.getRed(pixel)*r0+colorModel.getGreen(pixel)*g0+colorModel.getBlue(pixel)*b0;

                            // Values above 254 become byte 0xff, and 128..254 are shifted to the
                            // same byte that narrowing gives (200 becomes -56, that is 0xC8). A
                            // white pixel weighted by white gives 765, which also ends as 0xff.
                            int b1=(int)gray; if (b1>254) b1=0xffffffff; else if (b1>127) b1-=256;
                            b[i++]=(byte)b1;
                            // progress bar: at most 25 steps
                            if ((i>cn)&&(c<25)) {
                                cn+=cnb;
                                if (mi.ipb!=null) {mi.ipb.removeEnd(1); Thread.yield(); c++;}
                            }
                        }
                    }
                    // The stream is flushed and closed only on success.
                    oout.write(b, 0, b.length);
                    obout.flush();
                    oout.close();
                } catch (IOException ex)  {
                    mi.erex(" ", ex);
                }
                
                break;
            }
            // Writes three bytes per pixel, in red, green, blue order, with no header. Row order
            // follows nser[40] as in the gray case.
            case 15: { // image to binary RGB bytes
                int l=f1.length();
                String ext=f1.substring(l-3, l).toLowerCase();
                if (!ext.equals("gif")
                    && !ext.equals("jpg")
                    && !ext.equals("png")
                    && !ff1.equals("here")
                    ) {
                    mi.error(58); return;
                }
                String fout = new String(mi.sss, 70, 42).trim();
                if (dir1!=null) fout=dir1+"/"+fout;

                BufferedImage bimg;
                File fo;
                try {
                    if (!ff1.equals("here")) bimg = ImageIO.read(new File(f1));
                    else bimg = MyPro.getImage(mi.nser[7]);
                    if (bimg==null) { mi.error(63); return; }
                    mi.nser[12] = bimg.getWidth();
                    mi.nser[13] = bimg.getHeight();

                    int width = mi.nser[12];
                    int height = mi.nser[13];
                    // The buffer needs width*height*3 bytes, so a 100x100 image takes 30000.
                    byte b[] = new byte[width*height*3];
                    int cnb=b.length/26, cn=cnb, c=0;

                    if (mi.ipb!=null) { mi.ipb.setString("#########################"); Thread.yield(); }

                    fo = new File(fout);

                    int ny, i=0;
                    BufferedOutputStream obout = new BufferedOutputStream(new FileOutputStream(fo));
                    DataOutputStream oout = new DataOutputStream(obout);
                    final ColorModel colorModel = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);
                    for (int y=0; y<height; y++) {
                        if (mi.nser[40]==1) ny=y; else ny=height-1-y; // no reverse in y to 0,0 axe
                        for (int x=0; x<width; x++) {
                            int pixel = bimg.getRGB(x, ny);

                            int r=colorModel.getRed(pixel);
                            int g=colorModel.getGreen(pixel);
                            int b1=colorModel.getBlue(pixel);

                            // Subtracting 256 gives the same byte as a plain narrowing. 200
                            // becomes -56, which is 0xC8.
                            if (r>127) r-=256;
                            b[i++]=(byte)r;
                            if (g>127) g-=256;
                            b[i++]=(byte)g;
                            if (b1>127) b1-=256;
                            b[i++]=(byte)b1;

                            // progress bar: at most 25 steps
                            if ((i>cn)&&(c<25)) {
                                cn+=cnb;
                                if (mi.ipb!=null) {mi.ipb.removeEnd(1); Thread.yield(); c++;}
                            }
                        }
                    }
                    oout.write(b, 0, b.length);
                    obout.flush();
                    oout.close();
                } catch (IOException ex)  {
                    mi.erex(" ", ex);
                }
                
                break;
            }
            // Uses ff1 as given. Each entry name is followed by '|', so "a" and "b" give "a|b|"
            // with nser[5]=4. File.list returns names in no guaranteed order.
            case 16: { // get directory list
                File fdir = new File(ff1);
                if (fdir.isDirectory()) {
                    String list[] = fdir.list(); 
                    int ll=list.length;
                    StringBuffer sb = new StringBuffer();
                    for (int i=0; i<ll; i++) sb.append(list[i]+"|");
                    String str=sb.toString();
                    ll=str.length();
                    char[] str2=str.toCharArray();
                    int i1=mi.nser[3];
                    mi.tttr(str2, mi.pa, 0, i1, ll);
                    mi.nser[4]=i1;
                    mi.nser[5]=ll;
                    i1+=ll; mi.nser[3]=i1;
                    if (mi.npa<i1) mi.npa=i1; mi.nser[6]=mi.npa;
                }
                else mi.nser[5]=0;
                break;
            }
            case 17: { // save image as png
                // The image comes from MyPro.getImage(nser[7]). A null result gives error 63.
                BufferedImage bbimg = MyPro.getImage(mi.nser[7]);
                if (bbimg==null) { mi.error(63); return; }
                // The output name is read from mi.sss in the same way as in the image cases above.
                String fout = new String(mi.sss, 70, 42).trim();
                if (dir1!=null) fout=dir1+"/"+fout;
                try {
                    MyPro.biPng(bbimg, fout);
                } catch (IOException ex)  {
                    mi.erex(" ", ex);
                }
                break;
            }
            case 18: { // reverse byte order in each 4-byte word
                File fbti = new File(f1);
                if (fbti.exists()) {
                    // The file is read whole and written back in place. A missing file does
                    // nothing and reports nothing.
                    int lbti = (int)fbti.length();
                    byte[] bbti = new byte[lbti];
                    try {
                        DataInputStream dbtii = new DataInputStream(new BufferedInputStream(new FileInputStream(fbti)));
                        dbtii.readFully(bbti, 0, lbti);
                        dbtii.close();
                    } catch (IOException ex) {
                        mi.erex(" ", ex);
                    }
                    byte bbtit;
                    // The condition i+3<lbti stops before a last word shorter than 4 bytes.
                    for (int i=0; i+3<lbti; i=i+4) {
                        // Each 4-byte word is reversed in place: 01 02 03 04 becomes 04 03 02 01.
                        // A last partial word stays as it is.
                        bbtit=bbti[i]; bbti[i]=bbti[i+3]; bbti[i+3]=bbtit; 
                        bbtit=bbti[i+1]; bbti[i+1]=bbti[i+2]; bbti[i+2]=bbtit; 
                    }
                    try {
                        BufferedOutputStream obti = new BufferedOutputStream(new FileOutputStream(fbti));
                        DataOutputStream doutbti = new DataOutputStream(obti);
                        doutbti.write(bbti);
                        obti.flush();
                        doutbti.close();
                    } catch (IOException ex)  {
                        mi.erex(" ", ex);
                    }
                }
                break;
            }
            case 19: // two text arguments for genPro.alphabet
                // Both text arguments are fetched in order. The first is saved in txt before the
                // second call replaces MyPro.txt.
                mi.settxt(); if(mi.err) return;
                txt = MyPro.txt;
                mi.settxt(); if(mi.err) return;
                genPro.alphabet(txt, MyPro.txt);
                break;
            // nser[11] picks the mode. Any other value only checks that the input exists and
            // builds the output name.
            case 20: { // base64: 1 - encode file, 2 - decode file
                File f20 = new File(f1);
                if (!f20.exists()) { mi.error(19); return; }
                int mode20 = mi.nser[11];
                String out20 = new String(mi.sss, 70, 42).trim();
                // The output name replaces the last chars of f1 with out20. For f1 "dir/data.bin"
                // and out20 "txt", k is 9 and the result is "dir/data.txt".
                int k = f1.length()-out20.length();
                String outf1 = f1.substring(0, k)+out20;

                switch (mode20) {
                    case 1:
                        // The MIME encoder breaks its output into lines of at most 76 chars
                        // separated by CRLF.
                        Base64.Encoder encoder = Base64.getMimeEncoder();
                        String b64res = null;
                        try {
                            int l20=(int)f20.length();
                            byte[] b20 = new byte[l20];
                            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f20)));
                            in.readFully(b20, 0, l20);
                            in.close();
                            b64res = encoder.encodeToString(b20);
                        } catch (IOException ex) {
                            mi.erex(" ", ex);
                        }
                        MyRW.textToFile(b64res, new File(outf1));
                        break;
                    case 2:
                        // The MIME decoder skips chars outside the base64 alphabet, such as line
                        // breaks. Malformed input throws IllegalArgumentException, which is caught
                        // with the I/O errors.
                        Base64.Decoder decoder = Base64.getMimeDecoder();
                        String tekst = MyRW.fileToText(f20);
                        try {
                            byte[] inbb = decoder.decode(tekst);
                            File outf = new File(outf1);
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outf));
                            DataOutputStream doutb20 = new DataOutputStream(out);
                            doutb20.write(inbb, 0, inbb.length);
                            out.flush();
                            doutb20.close();
                        } catch (IOException | IllegalArgumentException ex) {
                            mi.erex(" ", ex);
                        }
                        break;
                    default: break;
                }
                break;
            }
            case 21: { // npy file conversion
                File f21 = new File(f1);
                // The output name is read from mi.sss and dir1 is prepended. Whether f21 exists is
                // not checked here.
                String out21 = new String(mi.sss, 70, 42).trim();
                if (dir1!=null) out21=dir1+"/"+out21;

                MyRW.convNpyDou(f21, new File(out21));
                break;
            }
            case 22: { // file frame on the main desktop
                MyPro.wdir=dir1;
                String f;

                // Only the last digit of nser[41] is used. Mode 0 puts the frame at 0,0, where
                // case 4 sets -1 instead.
                int n12=mi.nser[41]-mi.nser[41]/100*100;
                int n=n12-n12/10*10;
                switch (n){
                    case 0:   MyPro.x=0; MyPro.y=0; break;
                    case 1:   MyPro.x=mi.nser[16]; MyPro.y=mi.nser[17]; break;
                    default: break;
                }
                // "here" is handled as in case 4: the directory comes from the next text argument
                // and the passed text from mi.pa.
                if (ff1.equals("here")) {
                    mi.settxt(); if(mi.err) return;
                    f = MyPro.txt;
                    MyPro.txt=new String(mi.pa, mi.nser[9], mi.nser[10]);
                }
                else
                    f = dir1;
                MyPro.fk=mi.nser[27];
                MyPro.fs=mi.nser[28];

                // A new MainForm is created on each call, and the frame is added to that form's
                // desktop.
                MainForm mf = new MainForm();
                JDesktopPane jdp = mf.getDesktop();
                fileFrame fflr=new fileFrame(f, ff1, mi.nser[11], mi.nser[1]);
                fflr.setVisible(true);
                jdp.add(fflr);
                // A vetoed selection is ignored, and the frame stays shown without being selected.
                try { fflr.setSelected(true); } catch (PropertyVetoException e) {}
                // The values are read back from MyPro right after the frame is added, not when it
                // closes.
                mi.nser[1]=MyPro.nc;
                mi.nser[27]=MyPro.fk;
                mi.nser[28]=MyPro.fs;

                if (ff1.equals("here")) {
                    char cc[] = MyPro.txt.toCharArray();
                    int ll = cc.length, p=mi.nser[3];
                    mi.tttr(cc, mi.pa, 0, p, ll);
                    mi.nser[4]=p;
                    mi.nser[3]+=ll;
                    mi.nser[5]=ll;
                }
                // mi.rl[55] is 1 when MyPro.ok is true and 2 otherwise, the same as in case 4.
                if (MyPro.ok)   mi.rl[55]=1;
                else            mi.rl[55]=2;
                break;
            }
            // Replacements come in pairs. After each replacement of string 1, only the next string
            // 3 is replaced, and then the search for string 1 starts again. Replacing "a" by "X"
            // and "b" by "Y" turns "bab b" into "bXY b".
            case 23: { // replace string 1 by string 2, then the next string 3 by string 4, in a file
                File fo6 = new File(f1);
                if (fo6.exists()) {
                    int l6 = (int)fo6.length();
                    byte[] b1 = new byte[l6+1];
                    try {
                        DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(fo6)));
                        din.readFully(b1, 0, l6);
                        din.close();
                    } catch (IOException ex) {
                        mi.erex(" ", ex);
                    }
                    // All four strings lie one after another in mi.ia from nser[9]. nser[10] and
                    // nser[11] give the first pair's total and the length of string 1. nser[12]
                    // and nser[13] give the second pair's total and the length of string 3.
                    int i2=mi.nser[10];
                    int l2=mi.nser[11];
                    int l3=i2-l2;
                    int i4=mi.nser[12];
                    int l4=mi.nser[13];
                    int l5=i4-l4;

                    byte[] b2=new byte[l2+1], b3=new byte[l3], b4=new byte[l4+1], b5=new byte[l5];
                    int p1=mi.nser[9];
                    for (int i=0; i<l2; i++){
                        b2[i]=(byte)mi.ia[p1];
                        p1++;
                    }
                    for (int i=0; i<l3; i++){
                        b3[i]=(byte)mi.ia[p1];
                        p1++;
                    }
                    for (int i=0; i<l4; i++){
                        b4[i]=(byte)mi.ia[p1];
                        p1++;
                    }
                    for (int i=0; i<l5; i++){
                        b5[i]=(byte)mi.ia[p1];
                        p1++;
                    }

                    ByteArrayOutputStream array = new ByteArrayOutputStream();
                    int i1=0;

                    // The label b lets the inner search for string 3 return here after its
                    // replacement or at the end of the input.
                    b: while (true) {
                        while (!(i1 >= l6 || b1[i1] == b2[0])) {
                            array.write(b1, i1, 1);
                            i1++;
                        }
                        // The end of the input during the search for string 1 ends the whole scan.
                        if (i1==l6) break;
                        boolean notEqual=false;
                        if (l2>1) {
                            int j=1;
                            for ( ; j<l2; j++) if (!(b1[i1+j]==b2[j])) break;
                            if (j<l2) notEqual=true;
                        }
                        // A partial match copies one byte and keeps looking for string 1.
                        if (notEqual) {
                            array.write(b1, i1++, 1);
                            continue;
                        }
                        // String 1 is replaced by string 2, and the scan switches to looking for
                        // string 3.
                        array.write(b3, 0, l3);
                        i1+=l2;

                        // 2nd
                        while (true) {
                            while (!(i1 >= l6 || b1[i1] == b4[0])) {
                                array.write(b1, i1, 1);
                                i1++;
                            }
                            // At the end of the input, the outer loop runs again and stops at its
                            // own end check.
                            if (i1==l6) continue b;
                            notEqual=false;
                            if (l4>1) {
                                int j=1;
                                for ( ; j<l4; j++) if (!(b1[i1+j]==b4[j])) break;
                                if (j<l4) notEqual=true;
                            }
                            // A match writes string 4 and goes back to looking for string 1. A
                            // mismatch copies one byte and keeps looking for string 3.
                            if (!notEqual) {
                                array.write(b5, 0, l5);
                                i1+=l4;
                                continue b;
                            }
                            array.write(b1, i1++, 1);
                        }
                    }
                    byte[] ba = array.toByteArray();
                    try {
                        // Overwrites the file with the rebuilt content.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fo6));
                        DataOutputStream dout = new DataOutputStream(out);
                        dout.write(ba);
                        out.flush();
                        dout.close();
                    } catch (IOException ex)  {
                        mi.erex(" ", ex);
                    }
                }
                else {
                    // A missing file gives error 19 and returns, so nothing is written.
                    mi.error(19);
                    return;
                }

                break;
            }
            case 24: { // modification time: nser[2] - periods of 864000000 ms, nser[1] - remainder in ms; 0 if no file
                File fo24 = new File(f1);
                mi.nser[1] = 0;
                if (fo24.exists()) {
                    // For lastModified 1000000000000, dflt is 1157 and the remainder is 352000000.
                    // Both fit in int.
                    long lflt=fo24.lastModified(), dflt=lflt/864000000L;
                    mi.nser[1] = (int)(lflt-dflt*864000000L);
                    mi.nser[2] = (int)dflt;
                }
                break;
            }
            // Each byte becomes one char: values 0..127 stay as they are and negative bytes get
            // 1104 added. The text is then written back in UTF-8, after the three BOM bytes EF BB
            // BF.
            case 25: { // convert a single-byte text file to UTF-8 with BOM
                File fo25 = new File(f1);
                if (!fo25.exists()) {
                    mi.error(19);
                    return;
                }
                int l25 = (int)fo25.length();
                String res25 = null;
                try {
                    DataInputStream din25 = new DataInputStream(new BufferedInputStream(new FileInputStream(fo25)));
                    byte[] b1 = new byte[l25];
                    char cc[] = new char[l25];
                    din25.readFully(b1, 0, l25);
                    din25.close();
                    // Byte 0x41 stays 'A' and takes one UTF-8 byte. Byte -16 becomes char 1088,
                    // which takes two UTF-8 bytes.
                    for (int i=0; i<l25; i++) {
                        short ss=b1[i]; if (ss<0) ss+=1104; cc[i]=(char)ss;
                    }
                    res25=new String(cc, 0, l25);
                } catch (IOException ex) {
                    // A read failure returns before the file is opened for writing, so the file
                    // keeps its content.
                    mi.error(19);
                    mi.erex(" ", ex);
                    return;
                }
                try {
                    BufferedOutputStream obout = new BufferedOutputStream(new FileOutputStream(fo25));
                    DataOutputStream oout = new DataOutputStream(obout);

                    byte[] bb = null;
                    try {
                        bb = res25.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        mi.error(19);
                        mi.erex(" ", ex);
                        return;
                    }
                    // The BOM goes first, followed by the encoded text.
                    byte[] utfb={(byte)0xef, (byte)0xbb, (byte)0xbf};
                    oout.write(utfb, 0, 3);
                    oout.write(bb, 0, bb.length);
                    obout.flush();
                    oout.close();
                } catch (IOException ex)  {
                    mi.error(19);
                    mi.erex(" ", ex);
                    return;
                }
                break;
            }
            // Replaces everything from an occurrence of string 1 through the next string 2 with
            // string 3. When no string 2 follows, the rest of the file is left as it is. For
            // "x[ab]y" with "[", "]" and "Z" the result is "xZy".
            case 26: { // replace text from string 1 up to string 2 by string 3 in a file
                File fo26 = new File(f1);
                if (fo26.exists()) {
                    int l26 = (int)fo26.length();
                    byte[] b1 = new byte[l26+1];
                    try {
                        DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(fo26)));
                        din.readFully(b1, 0, l26);
                        din.close();
                    } catch (IOException ex) {
                        mi.erex(" ", ex);
                    }
                    // nser[10] is the total length of the three strings, nser[11] the length of
                    // string 1, and nser[12] the length of string 2. String 3 gets what remains.
                    int i2=mi.nser[10];
                    int l2=mi.nser[11];
                    int l3=mi.nser[12];
                    int l4=i2-l2-l3;

                    byte[] b2=new byte[l2+1], b3=new byte[l3+1], b4=new byte[l4];
                    int p1=mi.nser[9];
                    for (int i=0; i<l2; i++){
                        b2[i]=(byte)mi.ia[p1];
                        p1++;
                    }
                    for (int i=0; i<l3; i++){
                        b3[i]=(byte)mi.ia[p1];
                        p1++;
                    }
                    for (int i=0; i<l4; i++){
                        b4[i]=(byte)mi.ia[p1];
                        p1++;
                    }

                    ByteArrayOutputStream array = new ByteArrayOutputStream();
                    int i1=0;

                    while (true) {
                        while (!(i1 >= l26 || b1[i1] == b2[0])) {
                            array.write(b1, i1, 1);
                            i1++;
                        }
                        if (i1==l26) break;
                        boolean notEqual=false;
                        // j is an offset from i1. After string 1 matches fully, j equals l2, the
                        // point where the search for string 2 begins, and j stays 1 when l2 is 1.
                        int j=1;
                        if (l2>1) {
                            for ( ; j<l2; j++) if (!(b1[i1+j]==b2[j])) break;
                            if (j<l2) notEqual=true;
                        }
                        if (notEqual) {
                            array.write(b1, i1, 1);
                            i1++;
                            continue;
                        }
                        // first word (b2) found, look for the second word (b3), also past a
                        // first byte of b3 that the rest of b3 does not follow
                        for (int k3=0; k3<l3; ) {
                            while (!(i1+j >= l26 || b1[i1+j] == b3[0])) j++;
                            // The end of the input before any first byte of string 2 leaves j at
                            // the end.
                            if (i1+j==l26) break;
                            k3=1;
                            while (k3<l3 && i1+j+k3<l26 && b1[i1+j+k3]==b3[k3]) k3++;
                            // A partial match of string 2 moves the search one byte on and tries
                            // again.
                            if (k3<l3) j++;
                        }
                        // Without a closing string 2, everything from string 1 onward is copied
                        // unchanged and the scan ends.
                        if (i1+j==l26) { array.write(b1, i1, l26-i1); break; }
                        // j now points at the last byte of string 2, so i1 resumes just after it.
                        // In "x[ab]y", i1 goes from 1 to 5.
                        j+=l3-1;
                        array.write(b4, 0, l4);
                        i1=i1+j+1;
                    }
                    byte[] ba26 = array.toByteArray();
                    try {
                        // Overwrites the file with the rebuilt content.
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fo26));
                        DataOutputStream dout = new DataOutputStream(out);
                        dout.write(ba26);
                        out.flush();
                        dout.close();
                    } catch (IOException ex)  {
                        mi.erex(" ", ex);
                    }
                }
                else {
                    // A missing file gives error 19, and nothing is written.
                    mi.error(19);
                }

                break;
            }
            default: break;
        }

    } // end of exe()

}
