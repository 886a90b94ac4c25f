/*
 * Runs numbered array operations on values held in mi.da: sorting, transposing, column statistics,
 * fills and element-wise arithmetic, transforms of interleaved complex data, interpolation, spline
 * fitting, grid mirroring, rotation and backprojection, peak finding, particle motion and
 * collisions, differencing, histograms and smoothing. exe chooses the operation by op and takes
 * start offsets, sizes and flags mostly from mi.nser, scalar arguments from mi.rl and mi.rli, and
 * file names from mi.sss. Results overwrite mi.da, mi.ia or mi.rl in place. Operations 25 and 27
 * can read and write files of big-endian floats, and 30 and 31 read 16-bit pixel files; when dir
 * is not null it is put in front of the file name. phase, reached from operation 36, unwraps a
 * phase series outward from a start point with the helpers evep and evem, and each of the four
 * methods returns at once when mi.err is set.
 */
package com.mirovio;

import com.vk.CMath;
import com.vk.Complex;
import com.vk.ProgressForm;
import com.vk.grFx;
import com.vk.newPro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds only static members, so every call works through the shared mi fields rather than through
 * instance state.
 */
public class mymath
{
/**
 * A full turn in radians, added or subtracted once per detected jump in evep and evem.
 */
private static final double pi2 = 2.0 * Math.PI;
/**
 * Wykonanie operacji
 * @param op numer operacji
 * @param dir katalog plikow lub null
 */
public static void exe(int op, String dir)	{
  if(mi.err)return;
  // op selects one case, and values with no case, such as 0 or 1, do nothing. Most cases read a
  // start offset into mi.da from mi.nser[9] and either a count from mi.nser[10] or grid sizes from
  // mi.nser[21] and mi.nser[22]. They write back in place, so the caller must size and place the
  // blocks beforehand.
  switch(op)	{
    case 2:	// sort
    {
      // Exchange sort of the mr values at ibg. mi.ia[1..mr] starts as 1..mr and is swapped
      // alongside, so afterwards mi.ia[1+k] is the 1-based original position of the k-th sorted
      // value. Example ascending on 3, 1, 2: the values become 1, 2, 3 and mi.ia becomes 2, 3, 1.
      int ibg = mi.nser[9];
      int mr = mi.nser[10];
      for(int i=1; i<=mr; i++)mi.ia[i]=i;
      int m1 = mr-1;
      for(int i=0; i<m1; i++)
        for(int j=i+1; j<mr; j++)	{
          // mi.nser[11] decides the order for each compared pair: 1 ascending, 2 descending. Any
          // other value leaves the values untouched, although mi.ia was still reset above.
          switch(mi.nser[11])	{
            case 1:
              if(mi.da[ibg+i]>mi.da[ibg+j])	{
                double d = mi.da[ibg+j];
                mi.da[ibg+j] = mi.da[ibg+i];
                mi.da[ibg+i] = d;
                int inte = mi.ia[1+j];
                mi.ia[1+j] = mi.ia[1+i];
                mi.ia[1+i] = inte;
              }
              break;
            case 2:
              if(mi.da[ibg+i]<mi.da[ibg+j])	{
                double d = mi.da[ibg+j];
                mi.da[ibg+j] = mi.da[ibg+i];
                mi.da[ibg+i] = d;
                int inte = mi.ia[1+j];
                mi.ia[1+j] = mi.ia[1+i];
                mi.ia[1+i] = inte;
              }
              break;
            default:
              break;
          }
        }
      break;
    }
    case 3:	// transpose
    {
      // Reads an s1 by s2 block whose first index runs fastest and rewrites it with the second
      // index fastest. Example s1 = 2, s2 = 3 with a0..a5 gives a0, a2, a4, a1, a3, a5.
      int s1 = mi.nser[21];
      int s2 = mi.nser[22];
      int j = mi.nser[9];
      int siz = s1*s2;
      int is, ii;
      // The temporary copy is needed because writing in place would overwrite source values before
      // they are read.
      double[] dp = new double[siz];
      for(int i=0; i<s1; i++)	{
        ii = i*s2;
        for(int k=0; k<s2; k++)	{
          is = ii+k;
          dp[is] = mi.da[j+i+k*s1];
        }
      }
      for(int i=0; i<siz; i++)mi.da[j+i] = dp[i];
      break;
    }
    case 4:	// nmean
    {
      // The block holds ncol columns of nrow values, each column contiguous. Minima, maxima and
      // means go into three runs of ncol values straight after the block, so the caller must leave
      // room for 3*ncol values there.
      int nrow = mi.nser[21];
      int ncol = mi.nser[22];
      int ibg = mi.nser[9];
      int imn = ibg+nrow*ncol;
      int imx = imn+ncol;
      int iav = imx+ncol;
      for(int i=0; i<ncol; i++)	{
        // The extremes start far outside any expected data, so the first value replaces both.
        double dmn = 1.0E150;
        double dmx = -dmn;
        double d = 0.0;
        for(int k=0; k<nrow; k++)	{
          double d1 = mi.da[ibg+i*nrow+k];
          if(dmn>d1)dmn = d1;
          if(dmx<d1)dmx = d1;
          d+=d1;
        }
        mi.da[imn+i] = dmn;
        mi.da[imx+i] = dmx;
        mi.da[iav+i] = d/nrow;
        double den = dmx-dmn;
        // With mi.nser[11] equal to 0, each column with a nonzero range is rescaled to 0..1, and a
        // constant column is left as is. Example column 2, 4, 6: minimum 2, maximum 6, mean 4,
        // scaled to 0, 0.5, 1.
        if(mi.nser[11]==0 && den != 0.0)for(int k=0; k<nrow; k++)mi.da[ibg+i*nrow+k] = (mi.da[ibg+i*nrow+k]-dmn)/den;
      }
      break;
    }
    case 5:	// mean
    {
      // Computes sums, not averages, over an s by ss block stored as ss runs of s values, and
      // writes them after the block starting at m2.
      int s = mi.nser[21];
      int ss= mi.nser[22];
      int m0 = mi.nser[9];
      int m2 = m0+s*ss;
      int m3 = m2;
      double S = 0.0;
      // Unless mi.nser[41] is 2 or more, the s cross-run sums (stride s) come first and m3 moves
      // past them; their total accumulates in S.
      if(ss>1 && mi.nser[41]<2)	{
        m3 = m2+s;
        for(int i=0; i<s; i++)	{
          double mn = 0.0;
          int id = m2+i;
          int is = m0+i;
          for(int k=0; k<ss; k++)	{
            mn+=mi.da[is];
            is+= s;
          }
          mi.da[id] = mn;
          S+= mn;
        }
      }
      // Mode 1 stores only the grand total and stops, so the per-run sums are not written.
      if(mi.nser[41]==1)
      {
        mi.da[m3]=S;
        break;
      }
      // The per-run sums of s contiguous values follow at m3 and are added to S as well.
      if(s>1)	{
        for(int i=0; i<ss; i++) {
          double mn = 0.0;
          int id = m3+i;
          int is = m0+i*s;
          for(int j=0; j<s; j++) {
            mn+=mi.da[is];
            is++;
          }
          mi.da[id] = mn;
          S+= mn;
        }
        if(ss>1)	{
          // In mode 0 every value has entered S twice, once per set of sums, so halving gives the
          // grand total. Example s = 2, ss = 2, values 1, 2, 3, 4: output 4, 6, then 3, 7, then
          // 10.
          if(mi.nser[41] == 0)S/=2.0;
          mi.da[m3+ss] = S;
        }
      }
      break;
    }
    case 6:	// const
    {
      int ix = mi.nser[9];
      int len = mi.nser[10];
      double dc = mi.rl[29];
      for(int i=0; i<len; i++)mi.da[ix+i] = dc;
      break;
    }
    case 7:	// linear
    {
      int i25 = mi.nser[9];
      int ln = mi.nser[10];
      double dc7 = mi.rl[29];
      double dc8 = mi.rl[30];
      // A ramp with offset mi.rl[29] and step mi.rl[30] per index; example 1 and 0.5 give 1, 1.5,
      // 2 and so on.
      for(int i=0; i<ln; i++)mi.da[i25+i] = dc7+dc8*i;
      break;
    }
    case 8:	// gaus
    {
      int i27 = mi.nser[9];
      int lnn = mi.nser[10];
      double dcz1 = mi.rl[27];
      double dcz2 = mi.rl[28];
      double dcz3 = mi.rl[29];
      // Samples x = rl[27] + rl[28]*i and evaluates exp(-(k*k/2)*(x - rl[29])^2) with k =
      // 2.35482/rl[30]. The peak is 1 where x equals rl[29], and the curve is not normalised to
      // unit area.
      double dcstd = 2.35482/mi.rl[30];
      double c1dn = dcstd*dcstd/2.0;
      double dz;
      for(int i=0; i<lnn; i++)	{
        dz = dcz1+dcz2*i-dcz3;
        mi.da[i27+i] = Math.exp(-c1dn*dz*dz);
      }
      break;
    }
    case 9:	// add
    {
      // Adds the scalar mi.rl[29] to each of the mradd values; case 10 below multiplies by it
      // instead.
      int iadd = mi.nser[9];
      int mradd = mi.nser[10];
      double dadd = mi.rl[29];
      for(int i=0; i<mradd; i++)mi.da[iadd+i]+=dadd;
      break;
    }
    case 10:	// mul
    {
      int imul = mi.nser[9];
      int mrm = mi.nser[10];
      double dc10 = mi.rl[29];
      for(int i=0; i<mrm; i++)mi.da[imul+i]*=dc10;
      break;
    }
    case 11:      // unsigned byte
    {
      int i611 = mi.nser[9];
      int mr611 = mi.nser[10];
      // Maps values read as signed bytes back to 0..255: -1 becomes 255, -128 becomes 128, and
      // non-negative values stay as they are.
      for(int i=0; i<mr611; i++)if(mi.da[i611+i] < 0.0)mi.da[i611+i]+=256.0;
      break;
    }
    case 12:      // dot product
    {
      // Dot product of two runs of mi.nser[10] values, the second starting mi.nser[34] places
      // after the first. The result replaces mi.rl[29], and the runs may overlap.
      int id = mi.nser[9];
      int id1 = mi.nser[10];
      double dscal=0.;
      for(int im=0; im<id1; im++)	{
        double a = mi.da[id+im];
        double b = mi.da[id+mi.nser[34]+im];
        dscal+=a*b;
      }
      mi.rl[29] = dscal;
      break;
    }
    case 13:      //add to array
    {
      // Adds, element by element, the run mi.nser[34] places further on into the first run; case
      // 14 does the same with multiplication.
      int it13 = mi.nser[9];
      int m13 = mi.nser[10];
      int id13 = mi.nser[34];
      for(int im=0; im<m13; im++)mi.da[it13+im] = mi.da[it13+im]+mi.da[it13+id13+im];
      break;
    }
    case 14:      //mult. two arrays
    {
      int it14 = mi.nser[9];
      int m14 = mi.nser[10];
      int id14 = mi.nser[34];
      for(int im=0; im<m14; im++)mi.da[it14+im] = mi.da[it14+im]*mi.da[it14+id14+im];
      break;
    }
    case 15: // cut
    {
      int it15 = mi.nser[9];
      int m15 = mi.nser[10];
      // Clamps to the range rli[48]..rli[103]. The lower bound is applied first, so when it
      // exceeds the upper bound every value ends at the upper bound.
      double d15a = mi.rli[48];
      double d15b = mi.rli[103];
      for(int im=0; im<m15; im++)
      {
        if(mi.da[it15+im] < d15a)mi.da[it15+im] = d15a;
        if(mi.da[it15+im] > d15b)mi.da[it15+im] = d15b;
      }
      break;
    }
    case 16: // exp
    {
      int it16 = mi.nser[9];
      int m16 = mi.nser[10];
      for(int im=0; im<m16; im++)
      {
        mi.da[it16+im] = Math.exp(mi.da[it16+im]);
      }
      break;
    }
    case 17: // ln
    {
      int it17 = mi.nser[9];
      int m17 = mi.nser[10];
      for(int im=0; im<m17; im++)
      {
        // Math.log gives NaN for negative input and negative infinity for zero, and these stay in
        // mi.da.
        mi.da[it17+im] = Math.log(mi.da[it17+im]);
      }
      break;
    }
    case 18: // sin
    {
      int it18 = mi.nser[9];
      int m18 = mi.nser[10];
      for(int im=0; im<m18; im++)
      {
        mi.da[it18+im] = Math.sin(mi.da[it18+im]);
      }
      break;
    }
    case 19: // cos
    {
      int it19 = mi.nser[9];
      int m19 = mi.nser[10];
      for(int im=0; im<m19; im++)
      {
        mi.da[it19+im] = Math.cos(mi.da[it19+im]);
      }
      break;
    }
    case 20: // pow
    {
      int it20 = mi.nser[9];
      int m20 = mi.nser[10];
      double dp20 = mi.rl[29];
      for(int im=0; im<m20; im++)
      {
        // Math.pow rules apply; for example, a negative base with a non-integer exponent gives
        // NaN.
        mi.da[it20+im] = Math.pow(mi.da[it20+im], dp20);
      }
      break;
    }
    case 21: // floor
    {
      int it21 = mi.nser[9];
      int m21 = mi.nser[10];
      for(int im=0; im<m21; im++)
      {
        mi.da[it21+im] = Math.floor(mi.da[it21+im]);
      }
      break;
    }
    case 22: // fft-complex
    {
      // Works on nfp = 2^|mi.nser[21]| complex values stored as interleaved real and imaginary
      // pairs from ibegin, so 2*nfp doubles are read and overwritten. The sign of mi.nser[21] is
      // passed on to the transform call and also flips the sign of the phase steps below.
      int ibegin = mi.nser[9];
      int index = mi.nser[21];
      int imabs = Math.abs(index);
      // For exponents above 22, mi.error(57) is called and the case returns before anything is
      // allocated.
      if(imabs > 22)
      {
        mi.error(57);
        return;
      }
      // mi.rl[30] scales the values: before the transform in modes 0 and 1, after it in modes 2
      // and 3.
      double dsc = mi.rl[30];
      int nfp = (int)Math.round(Math.pow(2,imabs));
      Complex[] z;
      Complex zs, zi;
      // Phase step pi/nfp and start phase -pi*(1/2 - 1/(4*nfp)) for the factors of modes 0 and 2.
      // Example nfp = 2: step pi/2, start -0.375*pi.
      double dpi = Math.PI/nfp;
      double dpi0 = -Math.PI*(0.5-1.0/(4.0*nfp));
      if(index<0)
      {
        dpi = -dpi;
        dpi0 = -dpi0;
      }
      Complex zip = CMath.exp(new Complex(0.0,dpi));
      int ir=0;

      // mi.nser[41] selects the variant; values other than 0 to 3 leave the data unchanged.
      if(mi.nser[41] == 0)
      {
        Complex[] y;
        Complex[] zparr;
        z = new Complex[nfp];
        zi = CMath.exp(new Complex(0.0,dpi0));
        zparr = new Complex[nfp];
        for(int k=0; k<nfp; k++)
        {
          zs = new Complex(mi.da[ir+ibegin],mi.da[ir+ibegin+1]);
          ir+=2;
          zparr[k] = zi;
          z[k] = CMath.mul(CMath.mul(zs,zi),dsc);
          // The next factor is minus the current one times exp(i*step), so factor k is (-1)^k *
          // exp(i*(start + k*step)). For nfp = 2 the two factors are exp(-0.375*pi*i) and
          // -exp(0.125*pi*i).
          zi = CMath.mul(CMath.neg(zi),zip);
        }
        // CMath.fft receives the signed exponent. Afterwards each output value is multiplied by
        // the same factor that was used for its input index.
        y = CMath.fft(z,index);
        int i=ibegin;
        for(int k=0; k<nfp; k++)
        {
          zs = CMath.mul(y[k],zparr[k]);
          mi.da[i] = zs.real();
          mi.da[i+1] = zs.imag();
          i+=2;
        }
      }
      // Mode 1 scales the pairs and hands them to CMath.fft with no extra factors.
      if(mi.nser[41] == 1)
      {
        int i = ibegin;
        z = new Complex[nfp];
        for(int k=0; k<nfp; k++)
        {
          zs = new Complex(mi.da[i],mi.da[i+1]);
          i+=2;
          z[k] = CMath.mul(zs,dsc);
        }
        Complex[] y = CMath.fft(z,index);
        i=ibegin;
        for(int k=0; k<nfp; k++)
        {
          mi.da[i] = y[k].real();
          mi.da[i+1] = y[k].imag();
          i+=2;
        }
      }
      // Mode 2 repeats mode 0 on a plain double array passed to newPro.fft. It builds the factors
      // with a cosine and sine recurrence and keeps them in zzb for the output side.
      if(mi.nser[41] == 2)	{
        int i;
        int nz = 2*nfp;
        double[] g = new double[nz];
        for(int k=0; k<nz; k++)g[k] = mi.da[k+ibegin];
        double[] zzb = new double[nz];
        // Recomputed with the same formulas as above, so the values match those of mode 0.
        dpi = Math.PI/nfp;
        dpi0 = -Math.PI*(0.5-1.0/(4.0*nfp));
        if(index<0)	{
          dpi = -dpi;
          dpi0 = -dpi0;
        }
        double rp, rs;
        double rs0 = Math.cos(dpi0);
        double is0 = Math.sin(dpi0);
        double rsi = Math.cos(dpi);
        double isi = Math.sin(dpi);
        for(int k=0; k<nfp; k++)	{
          i = k*2;
          zzb[i] = rs0;
          zzb[i+1] = is0;
          rp = rs0*g[i]-is0*g[i+1];
          g[i+1] = rs0*g[i+1]+is0*g[i];
          g[i] = rp;
          rs = rs0;
          // Rotates the factor by the step angle and then negates it, which is the real-arithmetic
          // form of the complex update in mode 0.
          rp = rs0*rsi-is0*isi;
          is0 = rs*isi+is0*rsi;
          rs0 = -rp;
          is0 = -is0;
        }
        double[] zz = newPro.fft(g,index);
        for(int k=0; k<nfp; k++)	{
          i = k*2;
          double rp0 = zz[i];
          double ip0 = zz[i+1];
          rs0 = zzb[i];
          is0 = zzb[i+1];
          // Each output is the transform value times the stored factor for that index, scaled by
          // dsc.
          mi.da[i+ibegin] = dsc*(rp0*rs0-ip0* is0);
          mi.da[i+1+ibegin] = dsc*(rp0*is0+ip0 *rs0);
        }
      }
      // Mode 3 is the plain transform of the interleaved pairs, scaled by dsc afterwards.
      if(mi.nser[41] == 3)	{
        int nz = 2*nfp;
        double[] g = new double[nz];
        for(int k=0; k<nz; k++)g[k] = mi.da[k+ibegin];
        double[] zz = newPro.fft(g,index);
        for(int k=0; k<nz; k++)mi.da[ibegin+k] = dsc*zz[k];
      }
      break;
    }
    case 23:	// filter-fft
    {
      // Multiplies iffs complex pairs at mi.nser[9] in place by the iffs pairs stored right after
      // them, 2*iffs doubles further on. Example (1+2i)(3+4i) = -5+10i.
      int jff = mi.nser[9];
      int iffs = mi.nser[21];
      int jj = jff+2*iffs;
      for(int i=0; i<iffs; i++)	{
        double ri = mi.da[jff];
        double ii = mi.da[jff+1];
        double cri = mi.da[jj];
        double cii = mi.da[jj+1];
        mi.da[jff] = ri*cri-ii*cii;
        mi.da[jff+1] = ri*cii+ii*cri;
        jff+=2;
        jj+=2;
      }
      break;
    }
    case 24:	// filter-fft-n
    {
      int jff24 = mi.nser[9];
      int iffs24 = mi.nser[21];
      int jj24 = jff24+2*iffs24;
      // Regularised division: each value z becomes z*conj(c)/(|c|^2 + per^2), where c is the pair
      // iffs entries on and per = mi.rl[31]. With per = 0 this is z/c; example z = 2, c = 1+i, per
      // = 1 gives (2-2i)/3.
      double per = mi.rl[31];
      for(int i=0; i<iffs24; i++)	{
        double ri = mi.da[jff24];
        double ii = mi.da[jff24+1];
        double cri = mi.da[jj24];
        double cii = mi.da[jj24+1];
        double cc = 1.0/(cri*cri+cii*cii+per*per);
        mi.da[jff24] = cc*(ri*cri+ii*cii);
        mi.da[jff24+1] = cc*(ii*cri-ri*cii);
        jff24+=2;
        jj24+=2;
      }
      break;
    }
    case 25:	// transform
    {
      // Resamples an izx by izy grid (x index fastest) onto an iOutX by iOutY grid by linear
      // interpolation, first along x into b, then along y into c.
      int iz = mi.nser[9];
      int izx = mi.nser[21];
      int izy = mi.nser[22];
      int iz1 = izx*izy;
      int iOutX = mi.nser[14];
      int iOutY = mi.nser[15];
      double dEpsilon=1.E-13;
      // Eight values from mi.da[nser[7]] give the input x and y ranges, then the output x and y
      // ranges. The output points are spaced evenly over the output ranges.
      int ip = mi.nser[7];
      double xmn = mi.da[ip];
      double xmx = mi.da[ip+1];
      double ymn = mi.da[ip+2];
      double ymx = mi.da[ip+3];
      double xxmn = mi.da[ip+4];
      double xxmx = mi.da[ip+5];
      double yymn = mi.da[ip+6];
      double yymx = mi.da[ip+7];
      double[][] a = new double[izx][izy];
      int ir;
      // The source name comes from mi.sss positions 28..69, trimmed. The word here means read from
      // mi.da at iz; otherwise the name is taken as a file of big-endian floats in the same order.
      String st = new String(mi.sss,28,42);
      st = st.trim();
      double da = 0.0;
      if(st.equals("here"))	{
        ir = iz;
        for(int i=0; i<izy; i++)for(int j=0; j<izx; j++)	{
          a[j][i] = mi.da[ir];
          da+= mi.da[ir];
          ir++;
        }
      }
      else	{
        if(dir!=null)st = dir+"/"+st;
        // On IOException, mi.erex receives the exception and the case goes on with the values read
        // so far; unread cells keep 0.
        try (DataInputStream f = new DataInputStream(new BufferedInputStream(new FileInputStream(st)))) {
          for(int i=0; i<izy; i++)for(int j=0; j<izx; j++)	{
            float eluk = f.readFloat();
            a[j][i] = eluk;
            da+=eluk;
          }
        }
        catch(IOException e)	{
          mi.erex(" ",e);
        }
      }
      // The mean of the input grid is the fill value for output points outside the input range;
      // mode 1 of mi.nser[41] replaces it with mi.rl[29].
      da/=iz1;
      if(mi.nser[41]==1)da=mi.rl[29];
      double[][] b = new double[iOutX][izy];
      double dxmn = xxmn-xmn;
      double dxmx;
      if(iOutX<=1)dxmx=1.0;
      else dxmx = (xxmx-xxmn)/(iOutX-1);
      // Input spacing; for a single column the quotient is replaced by 1, so the divisions below
      // stay finite.
      double xw = (xmx-xmn)/(izx-1);
      if(izx<=1)xw=1.0;
      double xk, dx;
      int xi;
      for(int i=0; i<iOutX; i++)	{
        // xk is the output point's position measured in input cells. Example: input x from 0 to 4
        // over 5 points (spacing 1) and an output point at 0.5 give xk = 0.5 and xi = 0, so b lies
        // halfway between a[0] and a[1].
        xk = (dxmn+i*dxmx)/xw;
        // The small epsilon stops a position that rounds to just under a whole number from falling
        // into the cell below.
        xi = (int)Math.floor(xk+dEpsilon);
        for(int j=0; j<izy; j++)	{
          // Outside the input range the fill value is used. Exactly on the last column the edge
          // value is copied, since there is no cell beyond it to blend with.
          if((xi<0)|(xi>izx-1))b[i][j]=da;
          else if(xi==izx-1)b[i][j] = a[izx-1][j];
          else	{
            dx = xk-xi;
            b[i][j] = a[xi][j]+dx*(a[xi+1][j]-a[xi][j]);
          }
        }
      }
      double[][] c = new double[iOutX][iOutY];
      double dymn = yymn-ymn;
      double dymx;
      if(iOutY<=1)dymx=1.0;
      else dymx = (yymx-yymn)/(iOutY-1);
      xw = (ymx-ymn)/(izy-1);
      if(izy<=1)xw=1.0;
      // The same scheme runs along y on the x-resampled rows of b.
      for(int j=0; j<iOutY; j++)	{
        xk = (dymn+j*dymx)/xw;
        xi = (int)Math.floor(xk+dEpsilon);
        for(int i=0; i<iOutX; i++)	{
          if((xi<0)|(xi>izy-1))c[i][j]=da;
          else if(xi==izy-1)c[i][j]=b[i][izy-1];
          else	{
            dx = xk-xi;
            c[i][j] = b[i][xi]+dx*(b[i][xi+1]-b[i][xi]);
          }
        }
      }
      // The destination name comes from mi.sss positions 70..111. The word here writes to mi.da
      // from mi.nser[23]; otherwise a float file is written, one row of x values per y in turn.
      st = new String(mi.sss,70,42);
      st = st.trim();
      if(st.equals("here"))	{
        ir = mi.nser[23];
        for(int i=0; i<iOutY; i++)for(int j=0; j<iOutX; j++)	{
          mi.da[ir] = c[j][i];
          ir+=1;
        }
      }
      else	{
        if(dir!=null)st = dir+"/"+st;
        try {
          DataOutputStream f = new DataOutputStream(new
                                                    BufferedOutputStream(new FileOutputStream(st)));
          for(int i=0; i<iOutY; i++)	{
            for(int j=0; j<iOutX; j++)	{
              f.writeFloat((float)c[j][i]);
            }
          }
          f.close();
        }
        catch(IOException e)	{
          mi.erex(" ",e);
        }
      }
      break;
    }
    case 26:	// interpol_1d
    {
      // The x knots are the iNx values just before ider. Series s has its iNx y values at ider +
      // s*iNx, and its nOut outputs go to mi.nser[7] + s*nOut.
      int ider = mi.nser[9];
      int iNx = mi.nser[21];
      int iSeries = mi.nser[22];
      int dridx = ider-iNx;
      // Output x runs evenly from mi.da[jEx] to mi.da[jEx+1]; with nOut of 1 the step stays 0 and
      // only xmin is sampled.
      int jEx= mi.nser[8];
      double xmin = mi.da[jEx];
      double xmax = mi.da[jEx+1];
      int nOut = mi.nser[14];
      int iOutc = mi.nser[7];
      double dStep = 0.0;
      if(nOut>1)dStep = (xmax-xmin)/(nOut-1);
      double xArg, xx;
      int bgn;
      for(int iser=0; iser< iSeries; iser++)	{
        // The segment start is reset for each series and only moves forward, which expects
        // ascending knots and ascending output x.
        bgn = dridx;
        for(int iout=0; iout<nOut; iout++)	{
          xArg = xmin+iout*dStep;
          int idx = iOutc+iout+ iser*nOut;
          int idisc = iNx*(iser+1);
          // Left of the first knot the first y value is held; right of the last knot, the last y
          // value.
          if(xArg<mi.da[bgn])mi.da[idx] = mi.da[bgn+idisc];
          else if(xArg>mi.da[bgn+1])	{
            // Advances to the segment whose right knot is at or past xArg, stopping at the last
            // segment start, ider-2.
            while(true)	{
              if(xArg<=mi.da[bgn+1])break;
              if(bgn>=ider-2)break;
              bgn++;
            }
            if(xArg>mi.da[bgn+1])mi.da[idx] =
              mi.da[bgn+1+idisc];
            else	{
              // Linear blend. Example: knots 0, 1, 2 with y 0, 10, 20 and xArg 1.5 end on segment
              // 1 with xx = 0.5, giving 15.
              xx = (xArg-mi.da[bgn])/(mi.da[bgn+1] -mi.da[bgn]);
              mi.da[idx] = mi.da[bgn+idisc]+xx*
              (mi.da[bgn+1+idisc]-mi.da[bgn+idisc]);
            }
          }
          else	{
            xx = (xArg-mi.da[bgn])/(mi.da[bgn+1] -mi.da[bgn]);
            mi.da[idx] = mi.da[bgn+idisc]+xx*
            (mi.da[bgn+1+idisc]-mi.da[bgn+idisc]);
          }
        }
      }
      break;
    }
    case 27:
    {
      // Filters an izx by izy grid along x, then along y, by weighting its transform; sgx, sgy and
      // alp come from mi.da[nser[7]..+2]. Input and output follow the same here-or-file rules as
      // case 25, and the output grid has the same size as the input.
      int ip = mi.nser[7];
      int iz = mi.nser[9];
      int izx = mi.nser[21];
      int izy = mi.nser[22];
      double sgx = mi.da[ip];
      double sgy = mi.da[ip+1];
      double alp = mi.da[ip+2];
      Complex ONE = new Complex(1.0,0.0);
      Complex[] za = new Complex[izx];
      Complex[] z = new Complex[izx];
      Complex[] zya = new Complex[izy];
      Complex[] zy = new Complex[izy];
      // The transform exponents are the rounded log2 of the sizes, so the sizes are expected to be
      // powers of two.
      int ibzx = (int)Math.round(Math.log(izx)/Math.log(2.0));
      int ibzy = (int)Math.round(Math.log(izy)/Math.log(2.0));
      double[][] a = new double[izx][izy];
      int ir;
      String st = new String(mi.sss,28,42);
      st = st.trim();
      if(st.equals("here"))	{
        ir = iz;
        for(int i=0; i<izy; i++) {
          for(int j=0; j<izx; j++) {
            a[j][i] = mi.da[ir];
            ir++;
          }
        }
      }
      else	{
        if(dir!=null)st = dir+"/"+st;
        try (DataInputStream f = new DataInputStream(new
                                                  BufferedInputStream(new FileInputStream(st)))) {
          for(int i=0; i<izy; i++)for(int j=0; j< izx; j++)a[j][i] = f.readFloat();
        }
        catch(IOException e)	{
          mi.erex(" ",e);
        }
      }
      // ^^^^^^^^^^^^^^^^^^^^^^ Odczyt wejscia
      if(sgx>0.0)	{
        // pgx turns an index into a frequency of 2*pi/izx per step, zbx is 1/izx for the inverse,
        // and coedx is -sgx^2/2 for the Gaussian weight.
        double pgx = Math.PI/(0.5*izx);
        double zbx = 0.5/(0.5*izx);
        double coedx = -sgx*sgx/ 2.0;
        Complex zbasex = CMath.exp(new Complex(0.0,Math.PI/izx));
        Complex zx = ONE;
        // za[k] = (-1)^k * exp(i*pi*k/izx); it is applied before the forward transform and,
        // conjugated, after the inverse one.
        for(int i=0; i<izx; i++)	{
          za[i] = zx;
          zx = CMath.mul(CMath.neg(zx),zbasex);
        }
        for(int i2x=0; i2x<izy; i2x++) {
          // The mean of the row's two end values is removed before the transform and added back
          // after, so the weights act only on the deviation from that level.
          double del = (a[0][i2x]+a[izx-1] [i2x])/2.0;
          for(int iz1=0; iz1<izx; iz1++)z[iz1] = CMath.mul(za[iz1],a[iz1][i2x]-del);
          Complex[] zam = CMath.fft(z,ibzx);
          for(int j=0; j<izx; j++) {
            Complex zz = CMath.mul(zam[j],za[j]);
            // xq is the frequency centred on the middle index; example izx = 4, j = 0 gives
            // (pi/2)*(-1.5) = -0.75*pi.
            double xq = pgx*(j+(1.0-izx)/2.0);
            double am = Math.exp(coedx*xq*xq);
            // With alp > 0 the Gaussian weight is replaced by 1/sqrt(am^2 + alp^2), its reciprocal
            // bounded above by 1/alp.
            if(alp>0)am = 1.0/Math.sqrt(am*am+alp*alp);
            // za[j] has unit magnitude, so the net factor on each spectral value is the weight am.
            zam[j] = CMath.mul(CMath.mul(zz,new Complex(am,0.0)),CMath.conjg(za[j]));
          }
          // A negative exponent is used for the inverse call. The result is multiplied by
          // conj(za[i]) and 1/izx, and its real part is kept.
          z = CMath.fft(zam,-ibzx);
          for(int i=0; i<izx; i++) {
            Complex zz = CMath.mul(CMath.conjg(za[i]),zbx);
            zz = CMath.mul(z[i],zz);
            a[i][i2x] = zz.real()+del;
          }
        }
      }
      // The y pass needs more than one row and a positive sgy; it repeats the x pass on each
      // column.
      if((izy>1)&(sgy>0.0))	{
        double pgy = Math.PI/(0.5*izy);
        double zby = 0.5/(0.5*izy);
        double coedy = -sgy*sgy/ 2.0;
        Complex zbasey = CMath.exp(new Complex(0.0,Math.PI/izy));
        Complex zy0 = ONE;
        for(int i=0; i<izy; i++)	{
          zya[i] = zy0;
          zy0 = CMath.mul(CMath.neg(zy0),zbasey );
        }
        for(int i1y=0; i1y<izx; i1y++) {
          double del = (a[i1y][0]+a[i1y][izy-1])/2.0;
          for(int iz1=0; iz1<izy; iz1++)zy[iz1] = CMath.mul(zya[iz1],a[i1y][iz1]-del);
          Complex[] zam = CMath.fft(zy,ibzy);
          for(int j=0; j<izy; j++) {
            Complex zz = CMath.mul(zam[j],zya[j]);
            double xq = pgy*(j+(1.0-izy)/2.0);
            double am = Math.exp(coedy*xq*xq);
            if(alp>0)am = 1.0/Math.sqrt(am*am+alp*alp);
            zam[j] = CMath.mul(CMath.mul(zz,new Complex(am,0.0)),CMath.conjg(zya[j]));
          }
          zy = CMath.fft(zam,-ibzy);
          for(int i=0; i<izy; i++) {
            Complex zz = CMath.mul(CMath.conjg(zya[i]),zby);
            zz = CMath.mul(zy[i],zz);
            a[i1y][i] = zz.real()+del;
          }
        }
      }
      // ^^^^^^^^^^^^^^^^^  Zapis wyjscia
      st = new String(mi.sss,70,42);
      st = st.trim();
      if(st.equals("here"))	{
        ir = mi.nser[23];
        for(int i=0; i<izy; i++) {
          for(int j=0; j<izx; j++) {
            mi.da[ir] = a[j][i];
            ir++;
          }
        }
      }
      else	{
        if(dir!=null)st = dir+"/"+st;
        try {
          DataOutputStream f = new DataOutputStream(new
                                                    BufferedOutputStream(new FileOutputStream(st)));
          for(int i=0; i<izy; i++) {
            for(int j=0; j<izx; j++) {
              f.writeFloat((float)a[j][i]);
            }
          }
          f.close();
        }
        catch(IOException e)	{
          mi.erex(" ",e);
        }
      }
      break;
    }
    case 28:	// spline
    {
      // Cubic spline through iffs knots for ispmn series. The x knots are the iffs values just
      // before iff, and series mm starts at iff + mm*iffs. Its nout evenly spaced outputs go after
      // all series, at iff + ispmn*iffs + mm*nout.
      int iff = mi.nser[9];
      int iffs = mi.nser[21];
      int ispmn = mi.nser[22];
      int iybg = iff-iffs;
      int nout = mi.nser[38];
      double[][] dspl = new double[iffs][4];
      // Fewer than two knots or fewer than two outputs call mi.error(60) and return.
      if((iffs<2)|(nout<2))	{
        mi.error(60);
        return;
      }
      int ilast = iffs-1;
      int nlast = nout-1;
      for(int mm=0; mm<ispmn; mm++) {
        int ijb = iff+mm*iffs;
        int ije = iff+ispmn*iffs+mm*nout;
        if(iffs>2)	{
          // Row layout of dspl during the solve: [3] is the knot spacing h, [1] the diagonal and
          // [2] the right-hand side; the first and last rows start from -h and 0.
          dspl[0][3] = mi.da[iybg+1]-mi.da[iybg];
          dspl[0][1] = -dspl[0][3];
          dspl[0][2] = 0.0;
          // Holds the first divided difference for the moment; in the loop each row's right side
          // becomes the difference of neighbouring slopes.
          dspl[1][2] = (mi.da[ijb+1]-mi.da[ijb])/ dspl[0][3];
          for(int ij=1; ij<ilast; ij++)	{
            dspl[ij][3] = mi.da[iybg+1+ij]-mi.da[iybg+ij];
            dspl[ij][1] = 2.0*(dspl[ij-1][3]+dspl[ij][3]);
            dspl[ij+1][2] = (mi.da[ij+1+ijb]-mi.da[ij+ijb])/dspl[ij][3];
            dspl[ij][2] = dspl[ij+1][2]-dspl[ij][2];
          }
          dspl[ilast][1] = -dspl[ilast-1][3];
          dspl[ilast][2] = 0.0;
          // The end conditions from divided differences over the first and last four knots run
          // only with more than three knots; with three, the end rows keep 0.
          if(iffs>3)	{
            double xtemp1 = dspl[2][2]/(mi.da[iybg+3]-mi.da[iybg+1])
                    - dspl[1][2]/(mi.da[iybg+2]-mi.da[iybg]);
            double xtemp2 = dspl[0][3];
            dspl[0][2] = xtemp1*xtemp2*xtemp2/(mi.da[iybg+3]-mi.da[iybg]);
            double xtemp3 = dspl[ilast-1][2]/(mi.da[iff-1]-mi.da[iff-3])
                    - dspl[ilast-2][2]/(mi.da[iff-2]-mi.da[iff-4]);
            double xtemp4 = dspl[ilast-1][3];
            dspl[ilast][2] = -xtemp3*xtemp4*xtemp4/(mi.da[iff-1]-mi.da[iff-4]);
          }
          // forward elimination of the tridiagonal system
          for(int ij=1; ij<iffs; ij++)	{
            double xtemp6 = dspl[ij-1][3]/ dspl[ij-1][1];
            dspl[ij][1]-= xtemp6*dspl[ij-1][3];
            dspl[ij][2]-= xtemp6*dspl[ij-1][2];
          }
          dspl[ilast][2]/= dspl[ilast][1];
          // back substitution
          for(int ij=0; ij<ilast; ij++)	{
            int ik = ilast-1-ij;
            dspl[ik][2] = (dspl[ik][2]- dspl[ik][3]*dspl[ik+1][2])/ dspl[ik][1];
          }
          // Turns the solved values into per-interval coefficients: [0] the value at the knot, [1]
          // the slope, [2] three times the solved value, and [3] its change per unit x over the
          // interval.
          double xtemp5 = (mi.da[ilast+ijb]- mi.da[ilast-1+ijb])/dspl[ilast-1][3];
          dspl[ilast][1] = xtemp5+dspl[ilast-1][3]* (dspl[ilast-1][2]+2.0*dspl[ilast][2]);
          for(int ij=0; ij<ilast; ij++)	{
            xtemp5 = (mi.da[ij+1+ijb]- mi.da[ij+ijb])/dspl[ij][3];
            dspl[ij][1] = xtemp5- dspl[ij][3]*(dspl[ij+1][2]+ 2.0*dspl[ij][2]);
            dspl[ij][3] = (dspl[ij+1][2]-dspl[ij][2])/ dspl[ij][3];
            dspl[ij][2]*= 3.0;
            dspl[ij][0] = mi.da[ij+ijb];
          }
          dspl[ilast][2]*= 3.0;
          dspl[ilast][3] = dspl[ilast-1][3];
          dspl[ilast][0] = mi.da[ilast+ijb];
        }
        else	{
          // With two knots the interpolant is the straight line between them: the slope goes in
          // [1] and the higher terms are 0.
          dspl[0][1] = (mi.da[1+ijb]- mi.da[ijb])/
          (mi.da[iybg+1]-mi.da[iybg]);
          dspl[0][2] = 0.0;
          dspl[0][3] = 0.0;
          dspl[0][0] = mi.da[ijb];
          dspl[1][1] = dspl[0][1];
          dspl[1][2] = 0.0;
          dspl[1][3] = 0.0;
          dspl[1][0] = mi.da[1+ijb];
        }
        // Outputs are evenly spaced from the first to the last knot, and the two end outputs are
        // set to the knot values exactly. Example: knots x 0, 2 and y 1, 5 with nout = 3 give 1,
        // 3, 5.
        double xstep = (mi.da[iff-1]-mi.da[iybg])/nlast;
        int ij = 0;
        double xelas = mi.da[iybg];
        mi.da[ije] = dspl[0][0];
        for(int ij1=1; ij1<nlast; ij1++)	{
          xelas+= xstep;
          while(xelas-mi.da[iybg+ij+1]>=0.0 && ij<ilast)ij++;
          double xtemp = xelas-mi.da[iybg+ij];
          // Horner evaluation of the cubic in the offset from the current knot. The while above
          // moves to the next interval once x reaches its right knot, and never moves past the
          // last one.
          mi.da[ije+ij1] = dspl[ij][0]+ xtemp*(dspl[ij][1]+ xtemp*(dspl[ij][2]+ xtemp*dspl[ij][3]));
        }
        mi.da[ije+nlast] = dspl[ilast][0];
      }
      break;
    }
    case 29:	// 2d rotate
    {
      // Copies the isx by isy grid (x fastest) into xu, then writes it back mirrored according to
      // mi.nser[11].
      int isx = mi.nser[21];
      int isy = mi.nser[22];
      int iparr = mi.nser[9];
      double[][] xu = new double[isx][isy];
      for(int j=0; j<isy; j++) {
        int imn = iparr+isx*j;
        for(int i=0; i<isx; i++)xu[i][j] =mi.da[imn+i];
      }
      int ipar11 = mi.nser[11];
      int jy;
      // Mode 0 reverses both axes (a half-turn), 1 reverses x only and 2 reverses y only; other
      // values leave the grid unchanged. Example: a single row a, b becomes b, a in mode 1.
      switch(ipar11) {
        case 0:
          for(int j=0; j<isy; j++) {
            jy = iparr+isx*(isy-1-j);
            for(int i=0; i<isx; i++)mi.da[jy+isx-1 -i] = xu[i][j];
          }
          break;
        case 1:
          for(int j=0; j<isy; j++) {
            jy = iparr+isx*j;
            for(int i=0; i<isx; i++)mi.da[jy+isx-1 -i] = xu[i][j];
          }
          break;
        case 2:
          for(int j=0; j<isy; j++) {
            jy = iparr+isx*(isy-1-j);
            for(int i=0; i<isx; i++) mi.da[jy+i] = xu[i][j];
          }
          break;
        default:
          break;
      }
      break;
    }
    case 30:	// peak position and half-widths
    {
      // Reads isrx*isry 16-bit pixels from the file named at mi.sss 28..69, after skipping
      // mi.nser[10] header bytes. If reading fails, mi.erex receives the exception and the zeros
      // left in cb are processed.
      String st = new String(mi.sss,28,42);
      st = st.trim();
      if(dir != null) st = dir+"/"+st;
      int isrx = mi.nser[12];
      int isry = mi.nser[13];
      int iff = mi.nser[9];
      double cfine[][] = new double[isrx][isry];
      int ncfine = isrx*isry*2;
      byte[] cb = new byte[ncfine];
      try (DataInputStream f24 = new DataInputStream(new BufferedInputStream(new FileInputStream(st))))
      {
        f24.skipBytes(mi.nser[10]);
        f24.readFully(cb,0,ncfine);
      }
      catch(IOException e)	{
        mi.erex(" ",e);
      }
      int ik = 0;
      for(int j=0; j<isry; j++) {
        for(int i=0; i<isrx; i++) {
          int b1 = cb[ik];
          ik++;
          int b2 = cb[ik];
          ik++;
          if(b1 < 0)b1+=256;
          if(b2 < 0)b2+=256;
          double ff;
          // mi.nser[39] == 0 takes the first byte as the high one (bytes 1, 2 give 258); otherwise
          // it is the low one (giving 513). The sign corrections above turn Java's signed bytes
          // into 0..255.
          if(mi.nser[39]==0)ff=b1*256+b2;
          else ff=b1+b2*256;
          // mi.nser[19] is subtracted as a background level, and results below 0 are set to 0.
          ff -= mi.nser[19];
          if(ff<0)ff=0.0;
          cfine[i][j] = ff;
        }
      }
      double ymax = 0.0;
      int imax = 0;
      int jmax = 0;
      double icmax = 0.0;
      // The peak is the largest 3 by 3 sum, with a 5-pixel border skipped. On a grid with fewer
      // than 11 pixels in a direction the loop does not run, and the peak stays at 0, 0.
      for(int j=5; j<isry-5; j++) {
        for(int i=5; i<isrx-5; i++) {
          double ypg = cfine[i][j]+cfine[i-1][j]+ cfine[i+1][j]+
          cfine[i][j-1]+ cfine[i][j+1]+cfine[i-1][j-1]+
          cfine[i+1][j+1]+cfine[i-1][j+1]+ cfine[i+1][j-1];
          if(ymax<ypg) {
            ymax = ypg;
            imax = i;
            jmax = j;
            icmax = cfine[i][j];
          }
        }
      }
      // Outputs from iff are the peak x, y and raw value, then the widths at half height in x and
      // y, then the low-side half-height positions in x and y, then optional profiles from iff+7.
      mi.da[iff] = imax;
      mi.da[iff+1] = jmax;
      mi.da[iff+2] = icmax;
      double hwx, h2, hwy, dx, xi, xe, dy, ye;
      int ix, j1;
      ix = imax;
      j1 = jmax;
      dy = 0.0;
      h2 = icmax/2.0;
      // Steps right along the peak row until a value falls below half the peak value, or until the
      // edge is reached.
      while(true)	{
        if(dy != 0.0)break;
        if(ix<isrx-1)	{
          ix++;
          if(cfine[ix][j1]<h2)dy = 1.0;
        }
        else break;
      }
      // Linear interpolation to the half-height point between ix-1 and ix; example values 6 and 2
      // around a half height of 4 give ix - 0.5.
      xe = ix - (h2-cfine[ix][j1])/(cfine[ix- 1][j1]-cfine[ix][j1]);
      ix = imax;
      h2 = icmax/2.0;
      dy = 0.0;
      while(true)	{
        if(dy != 0.0)break;
        if(ix>0)	{
          ix--;
          if(cfine[ix][j1]<h2)dy = 1.0;
        }
        else break;
      }
      xi = ix + (h2-cfine[ix][j1])/(cfine[ix+ 1][j1]-cfine[ix][j1]);
      // The width is the distance between the two crossings, and the left crossing is stored with
      // it.
      hwx = xe-xi;
      mi.da[iff+3] = hwx;
      mi.da[iff+5] = xi;
      h2 = icmax/2.0;
      ix = imax;
      int jy = jmax;
      dx = 0.0;
      while(true)	{
        if(dx != 0.0)break;
        if(jy<isry-1)	{
          jy++;
          if(cfine[ix][jy]<h2)dx = 1.0;
        }
        else break;
      }
      ye = jy- (h2-cfine[ix][jy])/(cfine[ix][ jy-1]-cfine[ix][jy]);
      jy = jmax;
      h2 = icmax/2.0;
      dx = 0.0;
      while(true)	{
        if(dx !=0.0)break;
        if(jy>0)	{
          jy--;
          if(cfine[ix][jy]<h2)dx = 1.0;
        }
        else break;
      }
      xi = jy+(h2-cfine[ix][jy])/(cfine[ix] [jy+1]-cfine[ix][jy]);
      hwy = ye-xi;
      mi.da[iff+4] = hwy;
      mi.da[iff+6] = xi;
      int iout = iff+7;
      // mi.nser[41] equal to 1 writes an x profile, 2 a y profile and 3 both, x first. Each
      // profile is a count followed by the values over the peak position plus and minus the width,
      // clipped to the grid.
      int ipar11 = mi.nser[41];
      int iln = mi.nser[20];
      switch(ipar11) {
        case 1:
        case 3:
          int ix2 = (int)Math.floor(mi.da[iff]- mi.da[iff+3]);
          if(ix2<0)ix2=0;
          int ix3 = (int)Math.ceil(mi.da[iff]+ mi.da[iff+3]);
          if(ix3>isrx-1)ix3=isrx-1;
          mi.da[iout] = ix3-ix2+1;
          int ik2 = iout+1;
          for(int ir=ix2; ir<=ix3; ir++)	{
            // With mi.nser[20] > 0, each sample is the mean over 2*iln+1 rows centred on the peak
            // row.
            if(iln<=0)mi.da[ik2] = cfine[ir][jmax ];
            else	{
              double xel=0;
              for(int i=jmax-iln; i<=jmax+iln; i++)xel+=cfine[ir][i];
              mi.da[ik2] = xel/(2*iln+1);
            }
            ik2++;
          }
          // The y profile, if any, starts right after the x profile.
          iout=ik2;
      }
      switch(ipar11)	{
        case 2:
        case 3:
          int iy2 = (int)Math.floor(mi.da[iff+1] -mi.da[iff+4]);
          if(iy2<0)iy2=0;
          int iy3 = (int)Math.ceil(mi.da[iff+1 ]+mi.da[iff+4]);
          if(iy3>isry-1)iy3=isry-1;
          mi.da[iout] = iy3-iy2+1;
          int ik2 = iout+1;
          for(int ir=iy2; ir<=iy3; ir++)	{
            if(iln<=0)mi.da[ik2] = cfine[imax] [ir];
            else	{
              double xel=0;
              for(int i=imax-iln; i<=imax+iln; i++)xel+=cfine[i][ir];
              mi.da[ik2] = xel/(2*iln+1);
            }
            ik2++;
          }
      }
      break;
    }
    case 31:	// settarget
    {
      // Reads the same kind of 16-bit pixel file as case 30, without background subtraction, and
      // copies a window into mi.da from mi.nser[9].
      String st = new String(mi.sss,28,42);
      st = st.trim();
      if(dir != null)st= dir+"/"+st;
      int isrx = mi.nser[12];
      int isry = mi.nser[13];
      int ifi = mi.nser[9];
      double[][] cfine = new double[isrx][isry];
      int ncfine = isrx*isry*2;
      byte[] cb = new byte[ncfine];
      try (DataInputStream f24 = new DataInputStream(new
                                                  BufferedInputStream(new FileInputStream(st))))
      {
        f24.skipBytes(mi.nser[10]);
        f24.readFully(cb,0,ncfine);
      }
      catch(IOException e)	{
        mi.erex(" ",e);
      }
      int ik = 0;
      for(int j=0; j<isry; j++) {
        for(int i=0; i<isrx; i++) {
          int b1 = cb[ik];
          ik++;
          int b2 = cb[ik];
          ik++;
          if(b1 < 0)b1+=256;
          if(b2 < 0)b2+=256;
          double ff;
          if(mi.nser[39]==0)ff=b1*256+b2;
          else ff=b1+b2*256;
          cfine[i][j] = ff;
        }
      }
      // The window starts at the 1-based corner (mi.nser[16], mi.nser[17]) and spans mi.nser[14]
      // by mi.nser[15] pixels, cut short at the right and bottom edges. Rows are written one after
      // another.
      int ix0 = mi.nser[16]-1;
      int jy0 = mi.nser[17]-1;
      int ix2 = ix0+mi.nser[14];
      int iy2 = jy0+mi.nser[15];
      if(ix2>isrx)ix2=isrx;
      if(iy2>isry)iy2=isry;
      for(int ir=jy0; ir<iy2; ir++)	{
          for(int i=ix0; i<ix2; i++)	{
            mi.da[ifi] = cfine[i][ir];
            ifi++;
          }
      }
      break;
    }
    case 32:	// max
    {
      // Finds the largest value (its first occurrence) and the smallest in the run of mi.nser[10]
      // values; the minimum goes to mi.rl[27].
      int iff = mi.nser[9];
      int iffs = mi.nser[10];
      double d1 = 1.E50;
      double dd = -d1;
      int id32 = 0;
      for(int iffs1=0; iffs1<iffs; iffs1++)	{
        double dmx = mi.da[iff+iffs1];
        if(dd<dmx)	{
          dd = dmx;
          id32 = iffs1;
        }
        if(d1>dmx)d1 = dmx;
      }
      mi.rl[27] = d1;
      int iff2 = iff+id32;
      // At an end of the run the missing neighbour is taken to be the maximum itself.
      double xleft = id32>0 ? mi.da[iff2-1] : dd;
      double xright = id32<iffs-1 ? mi.da[iff2+1] : dd;
      // A parabola through the maximum and its two neighbours refines height and position, only
      // when xb > 0 and the maximum is not at an end of the series. Example: neighbours 1 and 3
      // around 4 give xa = 0.5 and xb = 2, so a shift of 0.25 and a height of 4.125.
      double xa = (xright-xleft)/4.0;
      double xb = dd-(xright+xleft)/2.0;
      double xout = 1+id32;
      if(xb>0.0 && id32>0 && id32<iffs-1)	{
        double xa1 = xa/xb;
        dd+= xa*xa1;
        xout+=xa1;
      }
      // The refined height goes to mi.rl[28] and the 1-based position to mi.rl[29].
      mi.rl[28] = dd;
      mi.rl[29] = xout;
      // The crossing level is half the peak, or halfway between peak and minimum when mi.nser[11]
      // is 1.
      dd = dd/2.0;
      if(mi.nser[11]==1)dd+=d1/2.0;
      double xs = 0.0;
      double xe = 0.0;
      int ize2 = 0;
      int iRight = id32;
      // Walks right to the first value below the level, then interpolates its position; example
      // values 4 then 1 around a level of 2 give iRight - 1/3. Positions here are 0-based.
      while(true)	{
        if(ize2!=0)break;
        if(iRight<iffs-1)	{
          iRight++;
          if(mi.da[iff+iRight] < dd)ize2 = 1;
        }
        else break;
      }
      if(ize2 == 1)  	{
        double xxe = mi.da[iff+iRight];
        double xa1 = dd-xxe;
        double xa2 = mi.da[iff+iRight-1]-xxe;
        xe = iRight-xa1/xa2;
      }
      ize2 = 0;
      int iLeft = id32;
      while(true)	{
        if(ize2!=0)break;
        if(iLeft>0)	{
          iLeft--;
          if(mi.da[iff+iLeft]<dd)ize2 = 1;
        }
        else break;
      }
      if(ize2 == 1)	{
        double xxs = mi.da[iff+iLeft];
        double xa1 = dd-xxs;
        double xa2 = mi.da[iff+iLeft+1]-xxs;
        xs = iLeft+xa1/xa2;
      }
      // The width goes to mi.rl[30] only when both crossing positions are positive, that is, when
      // both were found away from index 0; otherwise it is 0.
      double xa0 = xs*xe;
      if(xa0>0.0)xa0 = xe-xs;
      else xa0 = 0.0;
      mi.rl[30] = xa0;
      break;
    }
    case 33:	// rotz
    {
      // Rotates the iffs by iffs image at iff by the angle mi.rl[27] about its centre with
      // bilinear sampling, and writes the result into the next iffs*iffs block.
      int iff = mi.nser[9];
      int iffs = mi.nser[10];
      double sa = Math.cos(mi.rl[27]);
      double sb = Math.sin(mi.rl[27]);
      int iff4 = iffs-1;
      for(int iz1=0; iz1<iffs; iz1++)	{
        double y = iz1+0.5*(1-iffs);
        // jf points into the second block, one image length after the source.
        int jf = iff+iffs*(iz1+iffs);
        for(int iz2=0; iz2<iffs; iz2++)	{
          double x = iz2+0.5*(1-iffs);
          double xs = x*sa-y*sb+0.5*(iffs-1);       //2D rotation
          double ys = x*sb+y*sa+0.5*(iffs-1);
          // Example iffs = 3 and a quarter-turn: the output pixel at x = 1, y = 0 from the centre
          // samples about (1, 2) of the source.
          int ix = (int)Math.floor(xs);
          double xx = xs-ix;
          int iy = (int)Math.floor(ys);
          double yy = ys-iy;
          int ix1 = ix+1;
          int iy1 = iy+1;
          double oput=0.0;
          // k*(iff4-k) >= 0 holds exactly for 0 <= k <= iff4, so corners outside the image add
          // nothing and values near the edges fade toward 0.
          if(iy*(iff4-iy)>=0)	{
            int i00 = iff+ix+iffs*iy;
            if(ix*(iff4-ix)>=0)	{
              oput+= mi.da[i00]*(1.0-xx)*(1.0-yy);
            }
            if(ix1*(iff4-ix1)>=0)	{
              oput+= mi.da[i00+1]*xx*(1.0-yy);
            }
          }
          if(iy1*(iff4-iy1)>=0)	{
            int i01 = iff+ix+iffs*iy1;
            if(ix*(iff4-ix)>=0)	{
              oput+= mi.da[i01]*(1.0-xx)*yy;
            }
            if(ix1*(iff4-ix1)>=0)	{
              oput+= mi.da[i01+1]*xx*yy;
            }
          }
          mi.da[jf+iz2] = oput;
        }
      }
      break;
    }
    case 34:	// backprojection
    {
      // Backprojection onto an iffs by iffs image at iff. There are mi.nser[38] projections of
      // iffs samples, the k-th at mi.nser[7] + k*iffs, taken at angle k*pi divided by that count.
      int iff = mi.nser[9];
      int iffs = mi.nser[10];
      int iff4 = iffs-1;
      int ijb = mi.nser[38];
      double dx = Math.PI/ijb;
      // PF.move receives the row index once per row and PF.close follows the loop; Thread.yield
      // gives other threads a chance to run between rows.
      ProgressForm PF = new ProgressForm(iffs);
      Thread.yield();
      for(int iz1=0; iz1<iffs; iz1++)	{
        double y = iz1+0.5*(1-iffs);
        int jf = iff+iffs*iz1;
        PF.move(iz1);
        Thread.yield();
        for(int iz2=0; iz2<iffs; iz2++)	{
          double x = iz2+0.5*(1-iffs);
          double yx = 0.0;
          for(int iz3=0; iz3<ijb; iz3++)	{
            // This is the detector coordinate of the pixel for the angle, shifted so that 0 is the
            // first sample. The two neighbouring samples are blended linearly, and those outside
            // the projection add nothing.
            double xs = x*Math.cos(iz3*dx)+y*Math.sin(iz3*dx)+0.5*(iffs-1);
            int ix = (int)Math.floor(xs);
            double xx = xs-ix;
            int ix1 = ix+1;
            int kff = mi.nser[7]+iffs*iz3+ix;
            if(ix*(iff4-ix)>=0)	{
              yx+= mi.da[kff]*(1.0-xx);
            }
            if(ix1*(iff4-ix1)>=0)	{
              yx+= mi.da[kff+1]*xx;
            }
          }
          // The value is the sum over angles, with no division by the angle count.
          mi.da[jf+iz2] = yx;
        }
      }
      PF.close();
      Thread.yield();
      break;
    }
    case 35:	// ellipita
    {
      // Passes six sizes from mi.nser and 4 parameters (11 when mi.nser[25] > 0) from
      // mi.da[nser[9]] to fx.axes. A positive return goes to mi.error and ends the case.
      int[] id = new int[6];
      id[0] = mi.nser[14];  // na, nb
      id[1] = mi.nser[15];
      id[2] = mi.nser[18];
      id[3] = mi.nser[19];
      id[4] = mi.nser[20];
      id[5] = mi.nser[25];	// ratio
      int ng;
      if(id[5] <=0)ng=4;
      else ng=11;
      double[] g12 = new double[ng];
      int iff = mi.nser[9];	// parameters
      for(int ir12=0; ir12<ng; ir12++)	{
        g12[ir12] = mi.da[iff+ir12];
      }
      grFx fx = new grFx();
      int iie = fx.axes(g12,id);
      if(iie>0)	{
        mi.error(iie);
        return;
      }
      iie = fx.getN();
      int k12=iie;
      // Results are packed from fixed positions: mi.ia[1] = n, mi.ia[3..n+1] hold the n-1 getKS
      // values, and mi.da[1..2n] the getXY values. mi.ia[2] = nt, followed in mi.da by 4*nt getT
      // values and 4 getSC values.
      mi.ia[1] = k12;
      double[] xy = fx.getXY();
      int[] indr = fx.getKS();
      for(int k=1; k<iie; k++)mi.ia[2+k] = indr[k-1];
      k12*=2;
      for(int k=0; k<k12; k++)mi.da[1+k] = xy[k];
      int ibt = k12+1;
      k12 = fx.getNT();
      mi.ia[2]=k12;
      double[] t = fx.getT();
      int nt4 = 4*k12;
      for(int k=0; k<nt4; k++)mi.da[k+ibt] = t[k];
      nt4+=ibt;
      double[] pscal = fx.getSC();
      for(int k=0; k<4; k++)mi.da[k+nt4] = pscal[k];
      break;
    }
    case 36:	// fft->power
    {
      // Converts mi.nser[7] interleaved complex pairs at mi.nser[9] into magnitudes at
      // mi.nser[9]+mi.nser[34], with the phases right after them.
      int iff = mi.nser[9];
      int ibc = mi.nser[21];
      int iinv = mi.nser[22];
      int iffs = mi.nser[7];
      int jj = iff;
      int iyy = iff+mi.nser[34];
      int iy = iyy+iffs;
      int ijb = iy;
      for(int iz1=0; iz1<iffs; iz1++)	{
        Complex zs = new Complex(mi.da[jj],mi.da[jj+1]);
        jj+=2;
        mi.da[iyy] = zs.abs();
        iyy++;
        mi.da[iy] = zs.phase();
        iy++;
      }
      // Unless mi.nser[22] is 10101, the phases are unwrapped from the 1-based point ibc; a start
      // below 0 or above iffs becomes iffs/2.
      if(iinv !=10101)	{
        if((ibc<0)|(ibc>iffs))ibc=iffs/2;
        phase(ijb,ibc,iffs);
      }
      break;
    }
    case 37:	// power->fft
    {
      // Inverse of case 36: magnitudes at mi.nser[9] and the phases after them become interleaved
      // pairs at mi.nser[9]+mi.nser[34]. Example: magnitude 2 and phase pi/2 give about (0, 2).
      int iff = mi.nser[9];
      int iffs = mi.nser[7];
      int jj = iff+mi.nser[34];
      int iyy = iff;
      int iy = iyy+iffs;
      for(int iz1=0; iz1<iffs; iz1++)	{
        mi.da[jj] = mi.da[iyy]*Math.cos(mi.da[iy]);
        mi.da[jj+1] = mi.da[iyy]*Math.sin(mi.da[ iy]);
        jj+=2;
        iyy++;
        iy++;
      }
      break;
    }
    case 38:	// move points by velocity
    {
      // mi.rl[40] (rounded) particles, four values each from mi.da[1]: x, y, vx, vy. One step adds
      // the velocity to the position.
      int iff = (int)Math.round(mi.rl[40]);
      int ixp = 1;
      for(int k12=0; k12<iff; k12++)	{
        mi.da[ixp] += mi.da[ixp+2];
        mi.da[ixp+1] += mi.da[ixp+3];
        ixp+=4;
      }
      break;
    }
    case 39:	// last collision
    {
      // Checks each pair of particles once: particle p (1-based) starts at mi.da[4p-3], and its
      // partners run from p+1 to the last.
      int np = (int)Math.round(mi.rl[40])-1;
      double r = mi.rl[30];
      double embr = r+1.0;
      int ip = 1;
      for(int k=0; k<np; k++)	{
        int jp = ip+1;
        int nj = np-ip+1;
        int i0 = 4*ip-3;
        double x0 = mi.da[i0];
        double y0 = mi.da[i0+1];
        for(int kj=0; kj<nj; kj++)	{
          int jq = 4*jp-3;
          double x1 = mi.da[jq];
          double y1 = mi.da[jq+1];
          double dx = x0-x1;
          double dy = y0-y1;
          double d0 = Math.sqrt(dx*dx+dy*dy);
          // Overlap test against the distance r = mi.rl[30]. After a hit, the second particle sits
          // r+1 from the first along the line between them.
          if(d0<r)	{
            double ex = dx/d0;     // unit vector between centers
            double ey = dy/d0;
            double xn = x0-ex*embr;     // move second particle out of contact
            double yn = y0-ey*embr;
            double vx0 = mi.da[i0+2];
            double vy0 = mi.da[i0+3];
            double vx1 = mi.da[jq+2];
            double vy1 = mi.da[jq+3];
            // Equal-mass elastic rule: tangential components stay. Example head-on with v0 = (1,
            // 0), v1 = (-1, 0), e = (1, 0): vn = -2, so v0 becomes (-1, 0) and v1 becomes (1, 0).
            double vn = (vx1-vx0)*ex+(vy1-vy0)*ey;     // exchange of normal velocity components
            double vxn = ex*vn;
            double vyn = ey*vn;
            mi.da[jq] = xn;
            mi.da[jq+1] = yn;
            mi.da[jq+2] = vx1-vxn;
            mi.da[jq+3] = vy1-vyn;
            mi.da[i0+2] = vx0+vxn;
            mi.da[i0+3] = vy0+vyn;
          }
          jp++;
        }
        ip++;
      }
      break;
    }
    case 40:	// points+lines->reflection
    {
      // Reflects particles off a polyline whose points start at mi.rl[37], two values each.
      // mi.rli[95] gives the segment count, and segment k joins points k and k+1.
      int np = (int)Math.round(mi.rl[40]);
      int ibeg = (int)Math.round(mi.rl[37]);
      // A hit needs the projection along the segment to lie strictly inside its length and the
      // signed normal distance to lie between -embr and r = embr/2.
      double embr = mi.rl[30];
      double r = embr/2.0;
      int iend = (int)Math.round(mi.rli[95]);
      iend = ibeg+2*iend;
      int ip = 1;
      for(int k12=0; k12<np; k12++)	{
        double x0 = mi.da[ip];
        double y0 = mi.da[ip+1];
        double x1, y1, vn, vt;
        double vx0, vy0, vx1, vy1;
        int next = 0;
        for(int iseg=ibeg; iseg<iend; iseg+=2)	{
          if(next!=0)break;
          x1 = mi.da[iseg];
          y1 = mi.da[iseg+1];
          double dx = mi.da[iseg+2]-x1;
          double dy = mi.da[iseg+3]-y1;
          double v = Math.sqrt(dx*dx+dy*dy);
          double vx = dx/v;
          double vy = dy/v;
          x1 = x0-x1;
          y1 = y0-y1;
          // vt is the signed distance along the normal (vy, -vx), and vn the distance along the
          // segment from its first point.
          vt = x1*vy-y1*vx;
          vn = x1*vx+y1*vy;
          if((vn>0)&(vn<v)&(vt>-embr)&(vt<r))	{
            vx0 = mi.da[ip+2];
            vy0 = mi.da[ip+3];
            // The particle is pushed along the normal to distance r, and its velocity is mirrored:
            // vt becomes minus twice the normal velocity component, giving v - 2(v.n)n.
            vn = r-vt;
            vt = 2*(vx*vy0-vy*vx0);
            x0 = x0+vy*vn;
            y0 = y0-vx*vn;
            vx1 = vx0+vy*vt;
            vy1 = vy0-vx*vt;
            mi.da[ip] = x0;
            mi.da[ip+1] = y0;
            mi.da[ip+2] = vx1;
            mi.da[ip+3] = vy1;
            // Only the first segment hit by a particle is handled in one call.
            next=1;
          }
        }
        ip += 4;
      }
      break;
    }
    case 41:	// resolution
    {
      // Keeps a central window of floor(dx) by floor(dy) samples in an iffs by jj image. The
      // margins are refilled by continuing the window periodically with the non-integer periods dx
      // = rl[29] and dy = rl[30], blending neighbours linearly.
      int iff = mi.nser[9];
      int iffs = mi.nser[21];
      int jj = mi.nser[22];
      double dx = mi.rl[29];
      double dy = mi.rl[30];
      int ir_x = (int)Math.floor(dx);
      int ir_y = (int)Math.floor(dy);
      // The window start is centred; example iffs = 10, dx = 4.5 gives width 4 and columns 3..6.
      int ir_x0 = (iffs-ir_x)/2;
      int ir_y0 = (jj-ir_y)/2;
      int ir_y1 = ir_y0+ir_y-1;
      int ir_x1 = ir_x0+ir_x-1;
      double xo, dk;
      int ii, jy;
      for(int ix_line=0; ix_line<ir_x; ix_line++)	{
        int ix_main = ir_x0+ix_line;
        for(int ir=0; ir<ir_y0; ir++)	{
          // A margin row steps by dy until it lands in or past the window, then blends rows
          // floor(xo) and the next one; the lower margin steps back the same way.
          xo = ir+dy;
          while(true)	{
            if(xo>=ir_y0)break;
            xo+=dy;
          }
          int ij = (int)Math.floor(xo);
          dk = xo-ij;
          ii = ij*iffs+ix_main;
          jy = iff+ii;
          double ey = mi.da[jy];
          ij = iff+ir*iffs+ix_main;
          mi.da[ij] = ey+dk*(mi.da[ jy+iffs]-ey);
        }
        for(int ir=ir_y1+1; ir<jj; ir++)	{
          xo = ir-dy;
          while(true)	{
            if(xo<=ir_y1)break;
            xo-=dy;
          }
          int ij = (int)Math.floor(xo);
          dk = xo-ij;
          ii = ij*iffs+ix_main;
          jy = iff+ii;
          double ey = mi.da[jy];
          ij = iff+ir*iffs+ix_main;
          mi.da[ij] = ey+dk*(mi.da[jy+iffs]-ey);
        }
      }
      // The column margins are then filled for every row, using the rows completed above. Example
      // iffs = 10, dx = 4.5: columns 0 and 9 both map to 4.5, halfway between columns 4 and 5.
      for(int ir=0; ir<jj; ir++)	{
        int ixk = ir*iffs;
        int y_line=ixk;
        for(int ix_line=0; ix_line<ir_x0; ix_line++)	{
          xo = ix_line+dx;
          while(true)	{
            if(xo>=ir_x0)break;
            xo+= dx;
          }
          int ij = (int)Math.floor(xo);
          dk = xo-ij;
          ii = ij+ixk;
          jy = iff+ii;
          double ey = mi.da[jy];
          mi.da[iff+ix_line+ixk] = ey+(mi.da[jy+1]- ey)*dk;
        }
        for(int ix_line=ir_x1+1; ix_line<iffs; ix_line++)	{
          xo = ix_line-dx;
          while(true)	{
            if(xo<=ir_x1)break;
            xo-=dx;
          }
          int ij = (int)Math.floor(xo);
          dk = xo-ij;
          ii = ij+ixk;
          jy = iff+ii;
          double ey = mi.da[jy];
          mi.da[iff+y_line+ix_line] = ey+(mi.da[jy+1]-ey)*dk;
        }
      }
      break;
    }
    case 42:	// complex multiply
    {
      // Same product as case 23, but the second operand's offset is mi.nser[34] and the count is
      // mi.nser[10].
      int iff = mi.nser[9];
      int iffs = mi.nser[10];
      int jj = iff+mi.nser[34];
      for(int ij=0; ij<iffs; ij++)	{
        double ydr = mi.da[jj];
        double qr = mi.da[jj+1];
        double yr = mi.da[iff];
        double yi = mi.da[iff+1];
        mi.da[iff] = ydr*yr-qr*yi;
        mi.da[iff+1] = ydr*yi+qr*yr;
        jj+=2;
        iff+=2;
      }
      break;
    }
    case 43:	// div-fft
    {
      // Same regularised division as case 24, with the divisor at offset mi.nser[34] and the count
      // taken from mi.nser[10].
      int jff43 = mi.nser[9];
      int iffs43 = mi.nser[10];
      int jj43 = jff43+mi.nser[34];
      double per43 = mi.rl[31];
      for(int i=0; i<iffs43; i++)	{
        double ri = mi.da[jff43];
        double ii = mi.da[jff43+1];
        double cri = mi.da[jj43];
        double cii = mi.da[jj43+1];
        double cc = 1.0/(cri*cri+cii*cii+per43*per43);
        mi.da[jff43] = cc*(ri*cri+ii*cii);
        mi.da[jff43+1] = cc*(ii*cri-ri*cii);
        jff43+=2;
        jj43+=2;
      }
      break;
    }
    case 44:    // lineshape
    {
      // Samples a path through the grid at mi.nser[9] (mi.nser[21] wide, mi.nser[22] high) into
      // mi.nser[7] values at mi.nser[23]. The centre slot holds the 1-based start pixel
      // (mi.nser[42], mi.nser[43]).
      int ibg = mi.nser[9];
      int i_x = mi.nser[21];
      int i_outp = mi.nser[23];
      int i_n = mi.nser[7];
      int ix0 = mi.nser[42];
      int iy0 = mi.nser[43];
      int istep = mi.nser[40];
      int i_ex = i_outp+i_n;
      for(int i=i_outp; i<i_ex; i++)mi.da[i]=0.0;
      // Centre index; example 5 outputs give ne = 2, with slots 3 and 4 filled forward and slots 1
      // and 0 backward.
      int ne = (i_n-1)/2;
      int kff = i_outp+ne;
      int ir = ix0;
      int iq = iy0;
      int i_bool = (ir<=i_x & ir>0 & iq<=mi.nser[22] & iq>0)? 1 : 0;
      if(i_bool!=0)mi.da[kff] = mi.da[ibg+ir-1+i_x*(iq-1)];
      // Going forward, each slot moves x by mi.nser[40] and y by one row. y moves only while x is
      // inside, and samples outside the grid leave 0.
      for(int i_f=0; i_f<ne; i_f++)	{
        kff++;
        ir+=istep;
        i_bool = (ir<=i_x & ir>0)? 1 : 0;
        if(i_bool!=0)	{
          iq++;
          i_bool = (iq<=mi.nser[22] & iq>0)? 1 : 0;
        }
        if(i_bool!=0)mi.da[kff] = mi.da[ibg+ir-1+i_x*(iq-1)];
      }
      kff = i_outp+ne;
      ir = ix0;
      iq = iy0;
      // The backward walk mirrors the forward one from the same start.
      for(int i_f=0; i_f<ne; i_f++)	{
        kff--;
        ir-=istep;
        i_bool = (ir>0 & ir<=i_x)? 1 : 0;
        if(i_bool!=0)	{
          iq--;
          i_bool = (iq>0 & iq<=mi.nser[22])? 1 : 0;
        }
        if(i_bool!=0)mi.da[kff] = mi.da[ibg+ir-1+i_x*(iq-1)];
      }
      break;
    }
    case 45:	// next point
    {
      // Extends the run at mi.nser[9] by next = f + 2*current - previous, so its second difference
      // equals the run f at offset mi.nser[34]. The values at mi.nser[7]-1 and mi.nser[7] are the
      // seeds, and the run is filled forward to its end and backward to index 0. Example: f = 0
      // with seeds 1, 2 gives 3, 4 forward and 0, -1 backward.
      int ibg = mi.nser[9];
      int k12 = mi.nser[10];
      int ibc = ibg+mi.nser[34];
      int nxk = k12-1;
      int ibh = mi.nser[7];
      if(ibh<nxk)	{
        for(int it=ibh; it<nxk; it++)	{
          int k = ibg+it;
          mi.da[k+1] = mi.da[ibc+it] +2.*mi.da[k]-mi.da[k-1];
        }
      }
      if(ibh>1)	{
        for(int it=ibh-1; it>0; it--)	{
          int k = ibg+it;
          mi.da[k-1] = mi.da[ibc+it] +2.*mi.da[k]-mi.da[k+1];
        }
      }
      break;
    }
    case 46:	// diff. y'=f(f')
    {
      // Half the central difference of the run at offset mi.nser[34], written to the interior; the
      // ends copy their neighbours. Example 0, 1, 4, 9 gives 2, 2, 4, 4.
      int ibg = mi.nser[9];
      int k12 = mi.nser[10];
      int k45 = ibg+mi.nser[34];
      int nxk = k12-1;
      double the = 0.5;
      for(int i=1; i<nxk; i++)	{
        mi.da[ibg+i] = the*(mi.da[k45+i+1] -mi.da[k45+i-1]);
      }
      mi.da[ibg] = mi.da[ibg+1];
      mi.da[ibg+nxk] = mi.da[ibg +nxk-1];
      break;
    }
    case 47:	// diff. y''=f(f')
    {
      // Second difference of the run at offset mi.nser[34]; the ends copy their neighbours.
      // Example 0, 1, 4, 9 gives 2, 2, 2, 2.
      int ibg = mi.nser[9];
      int k12 = mi.nser[10];
      int ibc = k12-1;
      int ibh = ibg+mi.nser[34];
      for(int it=1; it<ibc; it++)	{
        mi.da[ibg+it] = mi.da[ibh+it+1]+mi.da[ibh+it-1]-2.*mi.da[ibh+it];
      }
      mi.da[ibg] = mi.da[ibg+1];
      mi.da[ibg+ibc] = mi.da[ibg+ibc-1];
      break;
    }
    case 48:	// hist 1d
    {
      // Counts the mi.nser[10] values into mi.nser[7] unit bins at mi.nser[23], by the floor of
      // each value. Values below 0 or beyond the last bin are counted in the end bins; example 2.7
      // goes to bin 2 and -1 to bin 0.
      int ibg = mi.nser[9];
      int k12 = mi.nser[10];
      int ibc = mi.nser[7];
      int ibh = mi.nser[23];
      for(int i=0; i<ibc; i++)mi.da[ibh+i]=0;
      ibc--;
      for(int i=0; i<k12; i++)	{
        int ix48 = (int)Math.floor(mi.da[i+ibg]);
        if(ix48<0)ix48=0;
        if(ix48>ibc)ix48 = ibc;
        mi.da[ibh+ix48]+=1;
      }
      break;
    }
    case 49:	// integration (trapezoid)
    {
      int ibg = mi.nser[9];
      int k12 = mi.nser[10];
      int ibc = ibg+mi.nser[34];
      for(int ij=1; ij<k12; ij++)	{
        int ijb = ibg+ij;
        int ibh = ibc+ij;
        // Running trapezoid sum with unit step, started from the value already at ibg; source
        // 1, 3, 5 with a start of 0 gives 0, 2, 6.
        mi.da[ijb] = mi.da[ijb-1]+0.5*(mi.da[ibh-1]+mi.da[ibh]);
      }
      break;
    }
    case 50:
      // mi.nser[11] picks a sub-operation; other values do nothing.
      switch(mi.nser[11])	{
        case 1:         // norm. to one
        {
          int ibg50 = mi.nser[9];
          int ie50 = ibg50+mi.nser[10];
          int ixk = 0;
          // Values within 1e-9*mi.nser[20] of 1 are set to 1, and the rest are shifted by one
          // common amount so that their mean becomes 1. Example: 0.5 and 0.7 shift by 0.4 to 0.9
          // and 1.1. If every value is near 1, dd is NaN but is never applied.
          double dsp = 1.e-09*mi.nser[20];
          double SS = 0.0;
          double dd = 0.0;
          for(int i=ibg50; i<ie50; i++)	{
            if(Math.abs(mi.da[i]-1.0) < dsp)mi.da[i] = 1.0;
            else	{
              ixk++;
              SS+=mi.da[i];
            }
          }
          dd = 1.0-SS/ixk;
          for(int i=ibg50; i<ie50; i++)	{
            if(Math.abs(mi.da[i]-1.) >= dsp)mi.da[i] +=dd;
          }
        }
        break;
        case 2:         // smoothing
        {
          // Moving average of width mi.nser[10] (at least 3) over jj rows of iffs values; ydd
          // starts as the mean of the first window, centred on index ijb.
          int iff = mi.nser[9];
          int iffs = mi.nser[21];
          int jj = mi.nser[22];
          int iyy = mi.nser[10];
          int iy = mi.nser[20];
          if(iyy<3)iyy = 3;
          int ijb = iyy/2;
          // Only the nin interior points get a full window; the ijb points at each end copy the
          // nearest result.
          int nin = iffs-2*ijb;
          double[] yy = new double[nin];
          for(int ij=0; ij<jj; ij++)	{
            double ydd=0.0;
            for(int ipl=0; ipl<iyy; ipl++)ydd+=mi.da[iff+ipl];
            ydd/=iyy;
            int ij2=iff+ijb-1;
            // With mi.nser[20] > 0 the row is despiked instead. A value that exceeds its
            // predecessor by more than that amount becomes the mean of the other values in the
            // window, and the kept values, not the averages, are written back.
            if(iy>0)	{
              double ydlast = mi.da[ij2];
              for(int i=0; i<nin; i++)	{
                double ydsv = ydlast;
                ij2++;
                ydlast = mi.da[ij2];
                // replace a spike by the mean of its neighbourhood
                if(ydlast-ydsv>iy)ydlast = (ydd*iyy-ydlast)/(iyy-1);
                // The sum takes the replaced value in place of the original, then slides the
                // window by one; the replaced value stays in da, so it also leaves the sum.
                ydd+=(ydlast-mi.da[ij2]+mi.da[ij2+ijb+1]-mi.da[ij2-ijb])/iyy;
                mi.da[ij2] = ydlast;
                yy[i]=ydlast;
              }
            }
            else	{
              // In plain mode yy collects the sliding mean. Example: width 3 on 1, 2, 3, 4 gives
              // 2, 2, 3, 3 after the end copies.
              for(int i=0; i<nin; i++)	{
                ij2++;
                yy[i]=ydd;
                ydd+=(mi.da[ij2+ijb+1]-mi.da[ij2-ijb])/iyy;
              }
            }
            ij2 = iff+ijb-1;
            for(int i=0; i<nin; i++)	{
              ij2++;
              mi.da[ij2] = yy[i];
            }
            for(int j=0; j<ijb; j++)mi.da[iff+j] = mi.da[iff+ijb];
            iff+=iffs;
            for(int j=0; j<ijb; j++)mi.da[iff+j-ijb] = mi.da[iff-ijb-1];
          }
        }
        break;
        case 3:	// max 3 peaks
        {
          // Keeps the three largest positive values, ymax3 the largest and ymax1 the third; a
          // value equal to one already held does not displace it.
          int iff = mi.nser[9];
          int iffs = mi.nser[10];
          double ymax1 = 0.0;
          double ymax2 = 0.0;
          double ymax3 = 0.0;
          int i61 = 0;
          int i62 = 0;
          int i63 = 0;
          for(int iffs1=0; iffs1<iffs; iffs1++)	{
            double dmx = mi.da[iff+iffs1];
            if(dmx>ymax3)	{
              if(ymax3>=ymax2)	{
                if(ymax2>=ymax1)	{
                  ymax1 = ymax2;
                  i61 = i62;
                }
                ymax2 = ymax3;
                i62 = i63;
              }
              ymax3 = dmx;
              i63 = iffs1;
            }
            else if(dmx>ymax2)	{
              if(ymax2>=ymax1)	{
                ymax1 = ymax2;
                i61 = i62;
              }
              ymax2 = dmx;
              i62 = iffs1;
            }
            else if(dmx>ymax1)	{
              ymax1 = dmx;
              i61 = iffs1;
            }
          }
          // Written as index, value pairs from the third largest to the largest, and slots not
          // filled stay at index 0, value 0. Example 5, 9, 7, 1 gives (0, 5), (2, 7), (1, 9).
          mi.da[1] = i61;
          mi.da[2] = ymax1;
          mi.da[3] = i62;
          mi.da[4] = ymax2;
          mi.da[5] = i63;
          mi.da[6] = ymax3;
        }
        break;
        case 4: // maxes
        {
          // Keeps the mi.nser[7] largest positive values in descending order by insertion and
          // writes (0-based index, value) pairs from mi.da[1]. Example: two slots over 3, 8, 5
          // give (1, 8), (2, 5).
          int iff = mi.nser[9];
          int iffs = mi.nser[10];
          int k12 = mi.nser[7];
          double[] ymax = new double[k12];
          double[] nmax = new double[k12];
          for(int i=0; i<k12; i++)	{
            ymax[i] = 0.0;
            nmax[i] = 0.0;
          }
          int ih = iff+iffs;
          for(int i=iff; i<ih; i++)	{
            double ffd = mi.da[i];
            int isi = 0;
            for(int k12i=0; k12i<k12; k12i++)	{
              if(ffd>ymax[k12i]&isi==0)	{
                for(int k12j=k12-1; k12j>k12i; k12j--) {
                  if(ymax[k12j]<=ymax[k12j-1])	{
                    ymax[k12j]=ymax[k12j-1];
                    nmax[k12j] = nmax[k12j-1];
                  }
                }
                nmax[k12i]=i-iff;
                ymax[k12i]=ffd;
                isi=1;
              }
            }
          }
          int ij=1;
          for(int i=0; i<k12; i++)	{
            mi.da[ij+1] = ymax[i];
            mi.da[ij] = nmax[i];
            ij+=2;
          }
          break;
        }
        case 5:	// 2D smoothing
        {
          // Smooths each of jj rows of iffs values with weights 1/4, 1/2, 1/4, sliding the sum one
          // step at a time; the ends copy their neighbours. Example: row 0, 4, 0 becomes 2, 2, 2.
          int iff50 = mi.nser[9];
          int iffs = mi.nser[21];
          int jj = mi.nser[22];
          int iffa = iffs-2;
          double[] yz = new double[iffa];
          int iyzf = iff50;
          for(int ij=0; ij<jj; ij++)	{
            int iff=iyzf+1;
            int iffb;
            int ia50 = iff+1;
            double xa50=0.5*mi.da[iff] +.25*(mi.da[ia50]+mi.da[iff-1]);
            for(int k130=0; k130<iffa; k130++)	{
              yz[k130]=xa50;
              ia50++;
              // Moves the weighted sum from one centre to the next by adding the two newer values
              // and dropping the two older ones, each times 1/4.
              xa50 += .25*(mi.da[ia50]+mi.da[ia50-1]- mi.da[ia50-2]-mi.da[ia50-3]);
            }
            iffb = iyzf;
            for(int k130=0; k130<iffa; k130++)	{
              iffb++;
              mi.da[iffb]=yz[k130];
            }
            iffb = iyzf;
            mi.da[iffb]=mi.da[iffb+1];
            iyzf+=iffs;
            iffb=iyzf;
            mi.da[iffb-1] = mi.da[iffb-2];
          }
          break;
        }
        case 6:	// projections
        {
          // Takes five runs of i_n samples from the i_n by i_n image at mi.nser[9] and writes them
          // one after another from mi.nser[7]: the middle row, the middle column, the main
          // diagonal, the antidiagonal from the last row upward, and then a circle.
          int ibgf = mi.nser[9];
          int i_n = mi.nser[10];
          int i_output = mi.nser[7];
          int i1_output = i_output+i_n;
          int i2_output = i1_output+i_n;
          // The integer division happens before the conversion, so the radius is i_n/4 rounded
          // down; example i_n = 10 gives 2.0.
          double d_s = i_n/4;
          int ir = i_n*i_n;
          int ir_s = ir/2;
          for(int i_f=0; i_f<i_n; i_f++)	{
            mi.da[i_output+i_f] = mi.da[ir_s +ibgf+i_f];
          }
          for(int i_f=0; i_f<i_n; i_f++)	{
            mi.da[i1_output+i_f] = mi.da[ibgf+ i_n/2+i_f*i_n];
          }
          for(int i_f=0; i_f<i_n; i_f++)	{
            mi.da[i2_output+i_f] = mi.da[ibgf+ i_f+i_f*i_n];
          }
          i_output+=3*i_n;
          for(int i_f=0; i_f<i_n; i_f++)	{
            mi.da[i_output+i_f] =
            mi.da[ibgf+ir-i_n+i_f-i_f*i_n];
          }
          i_output+=i_n;
          // samples along a circle of radius i_n/4
          double xyz = d_s*d_s;
          ir_s = i_n/2;
          // The first half walks the upper arc with x rising and the second the lower arc with x
          // falling, rounding coordinates to the nearest pixel about the centre i_n/2. Example i_n
          // = 8: the first sample is x = -2, y = 0, that is column 2, row 4.
          for(int i_f=0; i_f<ir_s; i_f++)	{
            double x45 = -d_s+i_f;
            double yz = Math.sqrt(xyz-x45*x45);
            mi.da[i_output+i_f] = mi.da[ibgf+(int)(x45+ir_s+0.5)+(int)(yz+ir_s+0.5)*i_n];
          }
          double x45e = d_s+ir_s-1.0;
          for(int i_f=ir_s; i_f<i_n; i_f++)	{
            double x45 = x45e-i_f;
            double yz = -Math.sqrt(xyz-x45* x45);
            mi.da[i_output+i_f] = mi.da[ibgf+(int)(x45+ir_s+0.5)+(int)(yz+ir_s+0.5)*i_n];
          }
          break;
        }
        case 7: // atan()
        {
          // Math.atan maps each value into -pi/2..pi/2.
          int ibgf = mi.nser[9];
          int i_n = mi.nser[10];
          for(int i_f=0; i_f<i_n; i_f++)	{
            int ixy = ibgf+i_f;
            mi.da[ixy] = Math.atan(mi.da[ixy]);
          }
          break;
        }
        default:
          break;
      }
      break;
    default:
      break;
  }
}
/**
 * Rozwiniecie fazy w obie strony od punktu ibc
 * @param iy int poczatek tablicy faz (od 1)
 * @param ibc int punkt startowy
 * @param iffs int liczba punktow
 */
public static void phase(int iy, int ibc, int iffs)	{
  // Works on 1-based point indices: after the decrement, mi.da[iy+k] is point k. The upward pass
  // needs ibc to be at most iffs-4 and the downward pass needs ibc >= 5, and each side is skipped
  // when its condition fails.
  if(mi.err)return;
  --iy;
  double fish, fis, fis1;
  int ij, ij2, ix;
  // Upward pass: points from ibc on become first differences, and evep adjusts them by 2*pi where
  // the sign pattern shows a jump. Those become second differences and are adjusted again; two
  // running sums then rebuild the first differences from fis and the phases from the saved value
  // fish.
  if(ibc<=iffs-4)	{
    fish = mi.da[iy+ibc];
    ij = iffs-ibc;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      mi.da[ij2] = mi.da[ij2+1]-mi.da[ij2];
      ij2++;
    }
    evep(iy,ibc,iffs);
    fis = mi.da[iy+ibc];
    ij = iffs-1-ibc;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      mi.da[ij2] = mi.da[ij2+1]- mi.da[ij2];
      ij2++;
    }
    evep(iy,ibc,iffs-1);
    ij++;
    ij2 = iy+ibc;
    // This running sum restores the first differences starting from the saved first one, fis.
    for(ix=0; ix<ij; ix++) {
      fis1 = mi.da[ij2];
      mi.da[ij2] = fis;
      fis = fis+fis1;
      ij2++;
    }
    fis = fish;
    ij++;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      fis1 = mi.da[ij2];
      mi.da[ij2] = fis;
      fis = fis+fis1;
      ij2++;
    }
  }
  // Downward pass: the same four steps with backward differences and evem, ending at point 1.
  if(ibc>=5)	{
    fish = mi.da[iy+ibc];
    ij = ibc-1;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      mi.da[ij2] = mi.da[ij2-1]-mi.da[ij2];
      ij2--;
    }
    evem(iy,ibc,1);
    fis = mi.da[iy+ibc];
    ij = ibc-2;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      mi.da[ij2] = mi.da[ij2-1]-mi.da[ij2];
      ij2--;
    }
    evem(iy,ibc,2);
    ij++;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      fis1 = mi.da[ij2];
      mi.da[ij2] = fis;
      fis = fis+fis1;
      ij2--;
    }
    fis = fish;
    ij++;
    ij2 = iy+ibc;
    for(ix=0; ix<ij; ix++) {
      fis1 = mi.da[ij2];
      mi.da[ij2] = fis;
      fis = fis+fis1;
      ij2--;
    }
  }
}
// removes 2*pi jumps going up from ibc
private static void evep(int iy, int ibc, int iffs)	{
	// Looks at three consecutive values at a time by sign, moving up from ibc. When both outer
	// values share a sign and the middle one has the other, the middle value plus 2*pi times that
	// sign is tried, and it is kept if twice its distance from the neighbours' mean is below its
	// own magnitude. Example 3, -3, 3: -3 + 2*pi is about 3.28, and |2*3.28 - 3 - 3| is about
	// 0.57, so the new value is kept.
	if(mi.err)return;
	double j2 = 1.0;
  if(mi.da[iy+ibc]<0.0)j2*=-1;
  double j1 = 1.0;
  if(mi.da[iy+ibc+1]<0.0)j1*=-1;
  int ix1 = iy+ibc+1;
  int ix2 = iffs-ibc-2;
  for(int ipr=0; ipr<ix2; ipr++) {
    ix1++;
    double j0 = 1.0;
    if(mi.da[ix1]<0.0)j0*=-1;
    double jd = (j2+j0)/2.0;
    if(Math.abs(jd-j1)>1.5) {
    	double ff = mi.da[ix1-1]+pi2*jd;
    	if(Math.abs(2.0*ff-mi.da[ix1]-
    	mi.da[ix1-2])<Math.abs(ff)) {
    		mi.da[ix1-1] = ff;
    		// The middle sign is flipped to match the correction, so the next triple sees the
    		// corrected value.
    		j1+=2.0*jd;
    	}
    }
    j2 = j1;
    j1 = j0;
  }
  // The scan ends at point iffs-1, whose value is replaced by linear extrapolation from the two
  // points before it.
  mi.da[ix1] = 2.0*mi.da[ix1-1] - mi.da[ix1-2];
}
// removes 2*pi jumps going down from ibc
private static void evem(int iy, int ibc, int iffs)	{
	// Mirror of evep, moving toward lower indices. The third argument is subtracted from ibc to
	// set the count, and the scan ends by extrapolating point iffs+1, so phase passes 1 and 2 to
	// cover the first and second differences.
	if(mi.err)return;
	double j2 = 1.0;
	if(mi.da[iy+ibc] < 0.0)j2*=-1;
  double j1 = 1.0;
  if(mi.da[iy+ibc-1] < 0.0)j1*=-1;
  int ix1 = iy+ibc-1;
  int ix2 = ibc-iffs-2;
  for(int ipr=0; ipr<ix2; ipr++) {
  	ix1--;
  	double j0 = 1.0;
  	if(mi.da[ix1] < 0.0)j0*=-1;
  	double jd = (j2+j0)/2.0;
  	if(Math.abs(jd-j1)>1.5)	{
  		double ff = mi.da[ix1+1]+pi2*jd;
  		if(Math.abs(2.0*ff-mi.da[ix1]-
  		mi.da[ix1+2]) < Math.abs(ff))	{
  			mi.da[ix1+1] = ff;
  			j1+=2.0*jd;
  		}
  	}
  	j2 = j1;
  	j1 = j0;
  }
  mi.da[ix1] = 2.0*mi.da[ix1+1]- mi.da[ix1+2];
}
}
