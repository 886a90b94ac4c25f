package com.vk;

/**
 * The axes of a plot in drawing units: frame, ticks, scale and an optional ellipse arc.
 */
public class grFx
{
    private double[] xy, t, sc;
    private int[] ks;
    private int n, nt;

    /**
     * g: xmin, xmax, ymin, ymax, then with ratio > 0 the ellipse (centre x, y, semi-axes a, b,
     * rotation, start and end angle). id: na, nb, width, height, tick length, ratio.
     * Returns 61 for an empty range, 62 for fewer than one interval or a size below one, else 0.
     */
    public int axes(double[] g, int[] id)
    {
        double xmin = g[0], ymin = g[2];
        if (g[1]==xmin || g[3]==ymin) return 61;
        int na = id[0], nb = id[1];
        if (na<1 || nb<1 || id[2]<1 || id[3]<1) return 62;
        double sx = id[2]/(g[1]-xmin);
        double sy = id[3]/(g[3]-ymin);
        if (id[5]>0) sy = sx*id[5]/10000.0;
        double w = (g[1]-xmin)*sx, h = (g[3]-ymin)*sy, tl = id[4];
        sc = new double[] {xmin, ymin, sx, sy};

        // The arc: 5 degree steps, at least one segment.
        int m = 0;
        if (id[5]>0) m = 1+Math.max(1, (int)Math.ceil(Math.abs(g[10]-g[9])/(Math.PI/36)));
        n = 5+m;
        xy = new double[2*n];
        double[] fr = {0, 0, w, 0, w, h, 0, h, 0, 0};
        System.arraycopy(fr, 0, xy, 0, 10);
        ks = new int[n-1];
        for (int k=0; k<n-1; k++) ks[k] = 1;
        if (m>0) {
            ks[4] = 0;
            double c = Math.cos(g[8]), s = Math.sin(g[8]);
            for (int k=0; k<m; k++) {
                double f = g[9]+(g[10]-g[9])*k/(m-1);
                double u = g[6]*Math.cos(f), v = g[7]*Math.sin(f);
                xy[10+2*k] = (g[4]+u*c-v*s-xmin)*sx;
                xy[11+2*k] = (g[5]+u*s+v*c-ymin)*sy;
            }
        }

        // Ticks: along the bottom upward, along the left edge to the right.
        nt = na+nb+2;
        t = new double[4*nt];
        int j = 0;
        for (int k=0; k<=na; k++) {
            double x = w*k/na;
            t[j++] = x; t[j++] = 0; t[j++] = x; t[j++] = tl;
        }
        for (int k=0; k<=nb; k++) {
            double y = h*k/nb;
            t[j++] = 0; t[j++] = y; t[j++] = tl; t[j++] = y;
        }
        return 0;
    }

    public int getN()
    {
        return n;
    }

    public double[] getXY()
    {
        return xy;
    }

    public int[] getKS()
    {
        return ks;
    }

    public int getNT()
    {
        return nt;
    }

    public double[] getT()
    {
        return t;
    }

    public double[] getSC()
    {
        return sc;
    }
}
