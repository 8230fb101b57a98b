/*
 * Keeps guess-factor statistics for one enemy in 35 segmentations, one per trio of seven input
 * dimensions, each holding a Prediction and a weight for every segment cell. learn spreads a hit
 * over nearby bins and folds it into the cell that each segmentation selects for the input vector;
 * predict sums those cells, each scaled to unit total and by its weight; best picks the
 * highest-scoring allowed guess factor. The arrays live in StaticStore under the enemy name and
 * gun kind, so later instances for the same enemy reuse the learned data.
 */
package tcf;

import java.util.ArrayList;
import java.util.List;

class CtGuessFactor implements GfBase
{
	public static final int L1_N = 7;
	public static final int L2_N = 7*3;

	boolean m_mainGun;

	List<DataSegmenter> m_segs = new ArrayList<DataSegmenter>();

	List<Prediction[]> m_p = new ArrayList<Prediction[]>(); // prediction array

	List<WeightBase[]> m_w = new ArrayList<WeightBase[]>(); // prediction array weighting


	CtGuessFactor(String enemyName, boolean mainGun)
	{
		// Must run first, because the allocation below sizes its arrays from m_segs.
		createSegments();

		Debug.printf("CtGuessFactor(%s)\n", enemyName);

		// select gun to use, no longer segmenting gf and surfer info
		String gun = (mainGun ? "main" : "surfer");

		m_mainGun = mainGun;

		// reuse stats stored for this enemy and gun, or create and store new ones
		if (StaticStore.get(enemyName + "." + gun + ".p") != null)
		{
			// Only the .p key is checked; the .w entry is assumed to have been stored with it.
			// Reused arrays line up with m_segs only while createSegments builds the same layout.
			m_p = (List<Prediction[]>)StaticStore.get(enemyName + "." + gun + ".p");
			m_w = (List<WeightBase[]>)StaticStore.get(enemyName + "." + gun + ".w");
		}
		else
		{
			StaticStore.put(enemyName + "." + gun + ".p", m_p);
			StaticStore.put(enemyName + "." + gun + ".w", m_w);

			// create segmentation
			for (int i = 0; i < m_segs.size(); i++)
			{
				// Each cell starts with an empty Prediction and a weight of 1.0.
				int nSize = m_segs.get(i).size();
				Prediction[] p = new Prediction[nSize];
				WeightBase[] w = new WeightBase[nSize];

				for (int s = 0; s < nSize; s++)
				{
					p[s] = new Prediction();
					w[s] = new SimpleWeight(1.0);
				}

				m_p.add(p);
				m_w.add(w);
			}

		}

	}


	private void createSegments()
	{
		Seg[] nSegments = new Seg[]{
			new SimpleSeg(0,8,3),
			new SimpleSeg(50,650,3),
			new SimpleSeg(-1.5, 1.5,3),
			new SimpleSeg(50,350,3),
			new SimpleSeg(0,45,3),
			new SimpleSeg(-4,4,3),
			new SimpleSeg(0,450,3)
		};

		Seg[] nSegments2 = new Seg[]{
			new SimpleSeg(0,8,3),
			new SimpleSeg(50,650,3),
			new SimpleSeg(-1.5, 1.5,3),
			new SimpleSeg(50,350,3),
			new SimpleSeg(0,45,3),
			new SimpleSeg(-4,4,3),
			new SimpleSeg(-400,400,4)
		};

		// create all trio combinations of indices. e.g. 0,1,2 0,1,3 .. 4,5,6
		for (int i = 0, j = 1, k = 2, s = nSegments2.length; i < s - 2;)
		{
			// The indices advance like an odometer: k runs up to 6, then j steps and k restarts at
			// j+1, and when j reaches 6, i steps. Stopping when i reaches 5 yields C(7,3) = 35
			// trios, the last being 4,5,6.
			m_segs.add(new DataSegmenter(i, nSegments2[i], j, nSegments2[j], k, nSegments2[k]));
			k++;
			if (k >= s)
			{
				j++;
				if (j >= s - 1)
				{
					i++;
					j = i+1;
				}
				k = j + 1;
			}
		}
	}

	public int nSegments()
	{
		return m_segs.size();
	}

	public int calcIndex(double[] v, int nSeg)
	{
		return m_segs.get(nSeg).seg(v);
	}

	public int getPredSize(int nSeg)
	{
		return m_p.get(nSeg).length;
	}

	public Prediction getPrediction(int nSeg, int index)
	{
		return m_p.get(nSeg)[index];
	}


	public WeightBase getWeight(int nSeg, int index)
	{
		return m_w.get(nSeg)[index];
	}

	@Override
	public void learn(double[] v, double gf)
	{
		int index = Prediction.gfToIndex(gf);

		// spread the hit over neighbouring bins.
		Prediction p = new Prediction();
		// Weight 1/(1 + (d/3)^2) for a bin d away from the hit: 1 at the hit, 0.5 at 3 bins, 0.2
		// at 6.
		for (int y = 0; y < Prediction.SIZE; y++)
			p.set(y, 1.0/(1 + ((index - y)/3.0)*((index - y)/3.0)));

		// select and update correct groups of buffers
		for (int frontSeg = 0; frontSeg < m_segs.size(); frontSeg++)
		{
			int i = calcIndex(v, frontSeg);

			Prediction segPrediction = m_p.get(frontSeg)[i];
			// The weight learns against the cell's prediction before this hit is added to it.
			m_w.get(frontSeg)[i].learn(gf, segPrediction);

			// update target views if it's a 'gun' (otherwise it's a movement profile)
			if (m_mainGun)
			{
				// update gf score update
				segPrediction.accumulate(p, 1);
			}
			else
				segPrediction.roll(p, 3.0);
		}
	}

	@Override
	public void predict(double[] v, Prediction p)
	{
		p.clear();

		for (int frontSeg = 0; frontSeg < m_segs.size(); frontSeg++)
		{
			int i = calcIndex(v, frontSeg);

			// Dividing by the total gives each cell an equal say whatever its sample count; an
			// empty cell uses 1 to avoid dividing by zero.
			double total = m_p.get(frontSeg)[i].totalValue();
			p.accumulate(m_p.get(frontSeg)[i],
				(total == 0 ? 1 : 1/total)*m_w.get(frontSeg)[i].getWeight());
		}
	}

	@Override
	public double[][] bestList(double[] v)
	{
		return null;
	}

	@Override
	public double best(double[] v, double bulletSize, TestGf testGf)
	{
		Prediction prediction = new Prediction();

		predict(v, prediction);

		// A radius of 0 with a single weight of 1 makes the convolution just the bin's own value.
		int radius = 0;
		double[] wgt = {1.0};
		double best = 0;
		double bestGf = 0.5;

		// find best bullet shielding spot.
		for (int y = Prediction.SIZE - 1; y >= 0; y -= 1)
		{
			double gf = Prediction.indexToGf(y);
			if (!testGf.test(gf))
				continue;

			// execute convolution
			double sum = 0;

			for (int i = -radius; i <= radius; i += 1)
			{
				int j = y + i;
				if (j < 0 || j >= Prediction.SIZE)
					continue;

				sum += prediction.get(j)*wgt[radius + i];
			}

			// The scan runs from the top index down and needs a strictly larger sum, so ties keep
			// the higher bin. If no allowed bin scores above zero, 0.5 is returned.
			if (best < sum)
			{
				best = sum;
				bestGf = gf;
			}
		}

		return bestGf;
	}

}
