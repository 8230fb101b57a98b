/*
 * Maps a value into nBins equal-width bins over [min, max) and clamps values outside that range to
 * the end bins.
 */
package tcf;

class SimpleSeg implements Seg {
    double m_min;
    double m_range; // max-min
    int m_nBins;

    SimpleSeg(double min, double max, int nBins) {
        m_min = min;
        m_range = max - min;
        m_nBins = nBins;
    }

    public int nBins() {
        return m_nBins;
    }

    // return bins of x, assuming uniform distribution
    public int seg(double x) {
        // For example, with min 0, max 8 and 4 bins, x = 5 gives (int)(20 / 8) = 2, and x = 9
        // gives 4, which is clamped to 3.
        return Math.max(0, Math.min((int) (m_nBins * (x - m_min) / m_range), m_nBins - 1));
    }
}
