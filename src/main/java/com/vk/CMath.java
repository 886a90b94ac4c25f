package com.vk;

/**
 * Static arithmetic on Complex numbers and the complex fft.
 */
public class CMath
{
    public static Complex exp(Complex z)
    {
        double e = Math.exp(z.real());
        return new Complex(e*Math.cos(z.imag()), e*Math.sin(z.imag()));
    }

    public static Complex mul(Complex a, Complex b)
    {
        return new Complex(a.real()*b.real()-a.imag()*b.imag(), a.real()*b.imag()+a.imag()*b.real());
    }

    public static Complex mul(Complex a, double d)
    {
        return new Complex(a.real()*d, a.imag()*d);
    }

    public static Complex neg(Complex a)
    {
        return new Complex(-a.real(), -a.imag());
    }

    public static Complex conjg(Complex a)
    {
        return new Complex(a.real(), -a.imag());
    }

    /** The fft of 2^|n| values with the sign of n in the exponent, through newPro.fft. */
    public static Complex[] fft(Complex[] z, int n)
    {
        int nf = 1<<Math.abs(n);
        double[] g = new double[2*nf];
        for (int k=0; k<nf; k++) {
            g[2*k] = z[k].real();
            g[2*k+1] = z[k].imag();
        }
        g = newPro.fft(g, n);
        Complex[] y = new Complex[nf];
        for (int k=0; k<nf; k++) y[k] = new Complex(g[2*k], g[2*k+1]);
        return y;
    }
}
