/*
 * Holds a histogram of SIZE (101) bins over guess factors in [0, 1). It supports raw set and add,
 * scaling, accumulation and rolling-average updates, plus helpers that convert between a guess
 * factor and a bin index. Out-of-range factors are clamped to the end bins rather than rejected.
 */
package tcf;

class Prediction
{
    public static final int SIZE = 101;

    private double[] m_probability = new double[SIZE];

    
    public void clear()
    {
	for (int i = 0; i < SIZE; i ++)
	{
	    m_probability[i] = 0.0;
	}
    }


    public void copyFrom(Prediction that)
    {
	for (int i = 0; i < SIZE; i ++)
	{
	    m_probability[i] = that.m_probability[i];
	}
    }

    public double maxValue()
    {
	double max = m_probability[0];
	for (int i = 1; i < SIZE; i ++)
	{
	    max = Math.max(max, m_probability[i]);
	}
	return max;
    }


    public double totalValue()
    {
	double total = 0;
	for (int i = 0; i < SIZE; i ++)
	{
	    total += m_probability[i];
	}
	return total;
    }


    // raw probability
    public double get(int index)
    {
	return m_probability[index];
    }


    // normalised probability
    public double getNormalised(int index)
    {
	double ret;
	// The total is recomputed over all bins on every call; a zero or negative total yields 0
	// instead of dividing.
	double total = totalValue();
	if (total > 0.0)
	{
	    ret = m_probability[index] / total;
	}
	else
	{
	    ret = 0.0;
	}
	return ret;
    }


    public void set(int index, double probability)
    {
	m_probability[index] = probability;
    }


    public void incr(int index, double amount)
    {
	m_probability[index] += amount;
    }


    public void roll(int index, double rollDepth, double probability)
    {
	m_probability[index] = RollingWeight.next(m_probability[index],
						  rollDepth,
						  probability);
    }
	

    public void addGf(double gf, double amount)
    {
	// For example, gf 0.5 gives floor(50.5) = 50, gf 1.0 gives 101, which is clamped to 100, and
	// gf -0.2 gives -21, which is clamped to 0.
	int index = (int)Math.floor(gf * SIZE);
	if (index < 0)
	{
	    index = 0;
	}
	else if (index >= SIZE)
	{
	    index = SIZE - 1;
	}
	m_probability[index] += amount;
    }

    
    public void addNotGf(double gf, double amount)
    {
	int index = (int)Math.floor(gf * SIZE);
	if (index < 0)
	{
	    index = 0;
	}
	else if (index >= SIZE)
	{
	    index = SIZE - 1;
	}
	// The amount is spread evenly over the other SIZE-1 bins, so the total rises by exactly
	// amount. For example, an amount of 1.0 adds 0.01 to each of the 100 other bins.
	amount /= SIZE - 1;
	for (int i = 0; i < SIZE; i ++)
	{
	    if (i != index)
	    {
		m_probability[i] += amount;
	    }
	}
    }


    public void scale(double factor)
    {
	for (int i = 0; i < SIZE; i ++)
	{
	    m_probability[i] *= factor;
	}
    }

    
    public void accumulate(Prediction that, double factor)
    {
	for (int i = 0; i < SIZE; i ++)
	{
	    m_probability[i] += that.m_probability[i] * factor;
	}
    }


    /**
     * Each bin moves toward the matching bin of that by a rolling average of depth rollDepth.
     */
    public void roll(Prediction that, double rollDepth)
    {
	for (int i = 0; i < SIZE; i ++)
	{
	    m_probability[i] = RollingWeight.next(m_probability[i], rollDepth, that.get(i));
	}
    }


    static public double indexToGf(int index)
    {
	// Returns the bin centre: index 50 gives 50.5 / 101 = 0.5, and index 0 gives about 0.005.
	return (index + 0.5) / SIZE;
    }
    

    static public int gfToIndex(double gf)
    {
	// Uses the same clamping as addGf, and gfToIndex(indexToGf(i)) gives back i.
	int index = (int)Math.floor(gf * SIZE);
	if (index < 0)
	{
	    index = 0;
	}
	else if (index >= SIZE)
	{
	    index = SIZE - 1;
	}
	return index;
    }
}
