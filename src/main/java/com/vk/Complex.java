/*
 * An immutable complex number; abs uses Math.hypot, which avoids overflow when squaring the parts,
 * and phase lies between −π and π.
 */
package com.vk;

/**
 * A complex number, immutable.
 */
public class Complex
{
    private final double re, im;

    public Complex(double re, double im)
    {
        this.re = re;
        this.im = im;
    }

    public double real()
    {
        return re;
    }

    public double imag()
    {
        return im;
    }

    public double abs()
    {
        return Math.hypot(re, im);
    }

    public double phase()
    {
        return Math.atan2(im, re);
    }
}
