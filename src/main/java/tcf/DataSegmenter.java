package tcf;

import java.util.ArrayList;
import java.util.List;

/**
 * a utility class for partitioning multidimensional data space to discrete categories
 */
class DataSegmenter {
    private int m_totalDim;
    private List<Integer> m_dims;
    private List<Seg> m_segs;
    
    /**
     * initialize a segmenter
     * @param segs pairs of data axis (Integer) and Seg
    */
    DataSegmenter(Object... segs) 
    { 
        m_totalDim = 1;
        m_dims = new ArrayList<Integer>();
        m_segs = new ArrayList<Seg>();

        // Arguments come as (axis, Seg) pairs. A pair of any other types is skipped without error.
        assert (segs.length % 2 == 0);
        for (int i = 0; i<segs.length; i+=2)
        {
            if (segs[i] instanceof Integer && 
                segs[i+1] instanceof Seg)
            {
                Integer dim = (Integer)segs[i];
                Seg seg = (Seg)segs[i+1];
                addSeg(dim, seg);
            }
        }
    }

    /** add more segmentation
    * @param dim data axis to partition
    * @param seg the partitioning method to apply
    */
    public void addSeg(int dim, Seg seg)
    {
       m_segs.add(seg);
       m_dims.add(dim);
       // The id space is the product of bin counts. For example, segs of 3 and 5 bins give 15 ids.
       m_totalDim *= seg.nBins();
    }
    
    /** number of categories (discrete id space)
    */
    public int size() { return m_totalDim; }
    
    
    /** classify multi-dimensional data in a discrete id space
    * @param v data coordinate in multi dimensional space to be segmented
    * @return segment id, in range of 0..size
    */
    public int seg(double[] v)
    {
        int index = 0;
        for (int i = 0; i<m_segs.size(); ++i)
            index = index * m_segs.get(i).nBins() + m_segs.get(i).seg(v[m_dims.get(i)]);
            
        assert (0 <= index && index < m_totalDim);
        return index;
    }
 
}
