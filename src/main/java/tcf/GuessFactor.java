/*
 * Histogram learner over 35 guess-factor bins spanning 0 to 1. Up to four Seg objects turn a
 * feature vector into one segment index, and each segment keeps per-bin hit counts and a total.
 * The tables live in StaticStore under keys from the node name, so instances sharing a name share
 * them. Static helpers convert between guess factors and angles and estimate the angle a target
 * can reach before a wave arrives.
 */
package tcf;

import robocode.util.Utils;

class GuessFactor implements GfBase {

    static final int STEPS = 35; // odd number so the middle bin is centered
    static final double MIN = 0;
    static final double MAX = 1;
    
    // segment to contain 35 guess factor statistics
    Seg m_gfSeg;
    
    // segmenter to combine multiple segmentations to one number id
    static final int N_SEGS = 4;
    Seg [] m_segs = new Seg [N_SEGS];
    int [] m_dimSize = new int [N_SEGS];
    
    // stats for each gfIndex / gfSeg;
    int m_hit[][];
    int m_count[];

    GuessFactor(
        String nodeName,
        // default segmenters
        Seg[] segs)
    {
        m_gfSeg = new SimpleSeg(MIN, MAX, STEPS);
        
        m_segs = segs;
        
        // Each m_dimSize entry is the product of the bin counts of earlier non-null segments, a
        // mixed-radix stride; segments of 3 and 5 bins give strides 1 and 3 and gfDim 15. segs
        // needs at least N_SEGS entries.
        int gfDim = 1;
          
        for (int i = 0; i<N_SEGS; ++i)
        {
            m_dimSize[i] = gfDim;
            if (m_segs[i] != null) gfDim *= m_segs[i].nBins();
        }

        if (StaticStore.get(nodeName + ".hit") != null)
        {
            m_hit = (int [][]) StaticStore.get(nodeName + ".hit");
            m_count = (int []) StaticStore.get(nodeName + ".count");
        }
        else
        {    
            // create map
            m_hit = new int[gfDim][STEPS];
            m_count = new int[gfDim];
            StaticStore.put(nodeName + ".hit", m_hit);
            StaticStore.put(nodeName + ".count", m_count);

            // Priming makes an unlearned segment's best guess (17+0.5)/35 = 0.5.
            for (int i = 0; i<gfDim; ++i)
                m_hit[i][STEPS/2] = 1; // prime the middle bin
        }
    }
    
    public int segIndex(double[] gfData)
    {
        int index = 0;
        for (int i = 0; i<N_SEGS; ++i)
        {
            // Feature i is binned by segment i, and null segments add nothing; with strides 1 and
            // 3, bins 2 and 4 give 2 + 3*4 = 14.
            if (m_segs[i] == null) continue;
            index += m_dimSize[i] * m_segs[i].seg(gfData[i]);
        }
        return index;
    }
    
    public int itemSegIndex(int featureIndex, double data)
    {
        if (m_segs[featureIndex] == null) return -1;
        return m_segs[featureIndex].seg(data);
    }
    
    @Override
    public void learn(double [] gfData, double guessFactor)
    {
        int gfIndex = segIndex(gfData);
        
        int gfSeg = m_gfSeg.seg(guessFactor);
        
        m_hit[gfIndex][gfSeg]++;
        m_count[gfIndex]++;
    }
    
    @Override
    public void predict(double[] gfData, Prediction prediction) 
    {
        // dummy implementation just to satisfy the IF requirements
        throw new RuntimeException("GuessFactor.predict() is not implemented");
    }
    
    @Override
    public double best(double [] gfData, double bulletSize, TestGf test)
    {
        int gfIndex = segIndex(gfData);
        return MIN + (bestIndex(m_hit[gfIndex]) + 0.5) * ((MAX - MIN) / STEPS);
    }

    public int bestIndex(int [] hits)
    {
        int best = STEPS / 2;
        int bestHits = 0;
        int bestNeighbors = 0;
        // Scans from the top bin down, keeping the most hits and breaking ties by the larger
        // neighbour sum; full ties keep the higher bin, and all-zero counts return the middle bin.
        for (int i = STEPS-1; i>=0; --i)
        {
            int neighbors = 0;
            if (i > 0) neighbors += hits[i-1];
            if (i < STEPS-1) neighbors += hits[i+1];
            if (bestHits < hits[i] ||
                (bestHits == hits[i] && bestNeighbors < neighbors))
            {
                best = i;
                bestHits = hits[i];
                bestNeighbors = neighbors;
            }
        }
        return best;
    }
    
    private int value(int [] hits, int index)
    {
        // Twice a bin's hits plus its neighbours', or 0 for an empty bin; hits 1, 3, 2 score the
        // middle bin 6+1+2 = 9.
        int v = hits[index] * 2;
        if (v == 0) return 0;
        if (index > 0) v += hits[index-1];
        if (index < STEPS-1) v += hits[index+1];
        return v;
    }

    @Override
    public double [][] bestList(double [] gfData)
    {
        int gfIndex = segIndex(gfData);
        
        int [] hits = m_hit[gfIndex];

        // top 10 list
        int [] weight = new int[11];
        // Keeps the 11 best-scoring bins, replacing the current minimum once full.
        int []index = new int [11];
        int top = 0;
        int bestWeight = 0;
        int worst = 0;

        for (int i = 0; i<STEPS; ++i) {
            int weight2 = value(hits, i);
            // Skips zero-scored bins and, once the list is full, those below the current minimum.
            if (weight2 <= 0 || (top >= weight.length && weight2 < worst)) continue;

            if (top >= weight.length) for (int x = 0; x<top; ++x)
            if (weight[x] == worst)
            {
                --top;
                weight[x] = weight[top];
                index[x] = index[top];
                break;
            }
            weight[top] = weight2;
            index[top] = i;
            ++top;
            if (bestWeight < weight2) bestWeight = weight2;

            worst = Integer.MAX_VALUE;
            for (int x=0; x<top; ++x) worst = Math.min(worst, weight[x]);
        }

        if (top == 0)
        {
            weight[top] = 1;
            index[top] = STEPS / 2;
            ++top;
            bestWeight = 1;
        }
        double [][] result = new double [2][top];
        for (int x=0; x<top; ++x)
        {
            // Bin centres are (index+0.5)/35, so bin 17 maps to 0.5; weights are divided by the
            // highest, so the top bin scores 1.
            result[0][x] = MIN + (index[x] + 0.5) * ((MAX - MIN) / STEPS);
            result[1][x] = (double)weight[x] / bestWeight;
        }
        return result;
    }
    
    
    public static double binToGf(int bin) 
    {
        return (bin + 0.5) / STEPS;
    }

    public static double gfToAngle(double gf, double maxAngle, double minAngle)
    {
        return minAngle + gf * (maxAngle - minAngle);
    }

    /**
     * Linear map with minAngle at 0 and maxAngle at 1; note the max-first parameter order.
     */
    public static double angleToGf(double angle, double maxAngle, double minAngle)
    {
        return (angle - minAngle) / (maxAngle - minAngle);
    }


    public static double calcAngle(boolean clockwise, Bot source, double bulletSpeed, Bot target)
    {
        return calcAngle(clockwise, target.x(), target.y(), target.heading(), target.speed(),
                        source.x(), source.y(), bulletSpeed);
    }

    public static double calcAngle(boolean clockwise, double tx, double ty, double th, double tv, double sx, double sy, double sv)
    {
        // simulate the target accelerating along the wave until the wave catches up
        double lateralV = tv * Math.sin(th - Math.atan2(tx-sx, ty-sy));
        // The starting sign of the lateral velocity, held in v, fixes the acceleration side: the
        // same side when clockwise is true, the opposite side otherwise.
        double v = lateralV;
        double d = Math.hypot(tx-sx, ty-sy);
        double o = 0;
        double v2 = sv * sv;
        int t = 0;
        // Each tick the lateral speed moves 1 toward that side, or 2 while still moving against
        // it, capped at 8, and o accumulates the offset. The loop stops once the wave radius sv*t
        // reaches sqrt(d*d+o*o), which happens for any sv above 8.
        while (o*o > v2*t*t - d*d)
        {
            if (clockwise == (v >= 0))
                lateralV = Math.min(8, lateralV + (lateralV >= 0 ? +1 : +2));
            else
                lateralV = Math.max(-8, lateralV + (lateralV <= 0 ?- 1 : -2));
            o += lateralV;
            ++t;
        }
        return Math.atan(o/d);
    }

    public static double newBrokenCalcAngle(boolean clockwise, double tx, double ty, double th, double tv, double sx, double sy, double sv)
    {
        // Returns plus or minus asin(8/sv), signed by the lateral direction and clockwise; sv
        // below 8 gives NaN.
        double predSign = (tv * Math.sin(Utils.normalRelativeAngle(th - Math.atan2(tx-sx, ty-sy))) >= 0) ? 1 : -1;
        if (!clockwise) predSign = -predSign;

        double predVel = tv * predSign;
        double dist = Math.hypot(tx-sx, ty-sy);

        if (clockwise == (predVel > 0))
            return Math.asin(8 / sv);
        else
            return -Math.asin(8 / sv);
    }
}
