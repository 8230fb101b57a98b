package tcf;

/**
 * Implementations should return a bin in 0..nBins()-1.
 */
interface Seg {
    int nBins();
    // return bins of x, assuming uniform distribution
    int seg(double x);
}
