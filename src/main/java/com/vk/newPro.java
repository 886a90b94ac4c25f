package com.vk;

/**
 * The radix-2 fft on interleaved re,im pairs.
 */
public class newPro
{
    /**
     * Y[m] = sum over k of g[k]*exp(sign(n)*2*pi*i*k*m/N), N = 2^|n|, unnormalised; g holds
     * re,im pairs and is left as it is.
     */
    public static double[] fft(double[] g, int n)
    {
        int nf = 1<<Math.abs(n);
        double[] y = new double[2*nf];
        // Bit-reversed copy, then the butterflies in place.
        for (int k=0, j=0; k<nf; k++) {
            y[2*j] = g[2*k];
            y[2*j+1] = g[2*k+1];
            int b = nf>>1;
            while (b>0 && (j&b)!=0) {
                j ^= b;
                b >>= 1;
            }
            j |= b;
        }
        double s = Math.signum(n);
        for (int len=2; len<=nf; len<<=1) {
            double a = s*2.0*Math.PI/len;
            int h = len>>1;
            for (int k=0; k<h; k++) {
                double wr = Math.cos(a*k);
                double wi = Math.sin(a*k);
                for (int i=k; i<nf; i+=len) {
                    int p = 2*i, q = 2*(i+h);
                    double tr = wr*y[q]-wi*y[q+1];
                    double ti = wr*y[q+1]+wi*y[q];
                    y[q] = y[p]-tr;
                    y[q+1] = y[p+1]-ti;
                    y[p] += tr;
                    y[p+1] += ti;
                }
            }
        }
        return y;
    }
}
