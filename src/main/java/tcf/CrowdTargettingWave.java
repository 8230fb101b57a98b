package tcf;

import java.util.ArrayList;
import java.util.List;

import robocode.util.Utils;

/**
 * One fired wave. It keeps each predictor's prediction, their weighted sum, and that sum smoothed
 * into m_kernelPrediction.
 */
class CrowdTargettingWave extends Wave
{
	/** Do not own memory. */
	Bot m_liveGun;
	/** Record segmentation info etc for the initial state of the firing. */
	PredState m_initialState;
	double m_targBearing;
	List<Prediction> m_predictions = new ArrayList<Prediction>();
	/**
	 * Parallel to m_predictions and to the shared predictor list. Index i of each refers to the
	 * same predictor, and learn relies on this.
	 */
	List<Object> m_predictData = new ArrayList<Object>();
	Prediction m_mergedPrediction = new Prediction();
	Prediction m_kernelPrediction = new Prediction();

	
	CrowdTargettingWave(Bot living, PredState predState, CrowdTargetting crowdTargetting)
	{
		super(predState.m_gun, predState.m_shotSpeed);
		m_liveGun = living;
		m_initialState = predState;
		// atan2(dx, dy) gives a Robocode bearing: 0 north, clockwise.
		m_targBearing = Math.atan2(predState.m_target.x()
			- predState.m_gun.x(), predState.m_target.y() - predState.m_gun.y());

		generatePrediction(crowdTargetting);
	}

	/** Re-use allocated memory by clearing and re-generating predictions. */
	public void reinitialise(CrowdTargetting crowdTargetting)
	{
		m_predictions.clear();
		m_predictData.clear();
		// m_kernelPrediction needs no clearing: kerneliseCosine overwrites all 101 bins.
		m_mergedPrediction.clear();
		generatePrediction(crowdTargetting);
	}



	public Bot liveGun() {
		return m_liveGun;
	}

	public double bearing() {
		return m_targBearing;
	}

	public PredState state() {
		return m_initialState;
	}

	public Prediction getPrediction() {
		return m_kernelPrediction;
	}

	/** Return whether or not bot at pos is within 'prediction blob' of wave's surf stats. */
	public double calcHitOrig(double x, double y, double maxLockOnErr, int dt)
	{
		double angle, distance;
		int minGf, maxGf;

		distance = Math.hypot(x - gunInitX(), y - gunInitY());
		double shotDistance = shotDist() + dt*shotSpeed();
		// Only positions within 50 units of the wavefront can score.
		if (distance + 50 < shotDistance || shotDistance < distance - 50)
			return 0;

		// angular half-width of the bot at the shot distance.
		double distErr = Math.asin(30 / shotDistance);

		// calculate index (gf) into datafile based on shot distance and offset.
		angle = Utils.normalRelativeAngle(
			Math.atan2(x - gunInitX(), y - gunInitY()) - m_targBearing);
		// Maps the angle to one of 101 bins across angleBehind..angleAhead. With -0.5..0.5 and
		// angle 0, 101*0.5/1 = 50.5 gives bin 50. The cast truncates toward zero. The swap below
		// covers angleAhead < angleBehind.
		minGf = (int)(Prediction.SIZE*(angle - distErr - m_initialState.m_angleBehind)
			/(m_initialState.m_angleAhead - m_initialState.m_angleBehind));
		maxGf = (int)(Prediction.SIZE*(angle + distErr - m_initialState.m_angleBehind)
			/(m_initialState.m_angleAhead - m_initialState.m_angleBehind));
		if (minGf > maxGf)
		{
			int t = minGf;
			minGf = maxGf;
			maxGf = t;
		}

		double hits = 0;
		for (int gf = Math.max(0, minGf); gf <= Math.min(Prediction.SIZE - 1, maxGf); gf += 1)
		{
			// if within predicted range, use this data.
			if (m_mergedPrediction.get(gf) != 0.0)
			{
				// calculate angle to this bin and absolute position at given distance.
				angle = m_targBearing + m_initialState.m_angleBehind +
					(gf + 0.5)/Prediction.SIZE*(m_initialState.m_angleAhead - m_initialState.m_angleBehind);

				double x2 = m_initialState.m_gun.x() + Math.sin(angle)*shotDistance;
				double y2 = m_initialState.m_gun.y() + Math.cos(angle)*shotDistance;

				// if at this angle we would hit target, bump score.
				if (x - maxLockOnErr <= x2 && x2 <= x + maxLockOnErr 
					&& y - maxLockOnErr <= y2 && y2 <= y + maxLockOnErr)
				{
					hits += m_mergedPrediction.get(gf);
				}
			}
		}

		return hits;
	}
	
	/** Return whether or not bot at pos is within 'prediction blob' of wave's surf stats. */
	public double calcHit2(double x, double y, double opponentScale, int dt)
	{
		double dx = x - gunInitX();
		double dy = y - gunInitY();
		double distance = Math.sqrt(dx*dx + dy*dy);
		double shotDistance = shotDist() + dt*shotSpeed();
	
		// if predicted enemy location is further away than the bullet, ignore it as it is behind it.
		if (Math.abs(distance - shotDistance) > 20.0*1.415)
			return 0;
		
		// angular half-width of the bot at the shot distance.
		double distErr = Math.asin(20.0*1.415 / shotDistance);

		// calculate index (gf) into datafile based on shot distance and offset.
		double angle = Utils.normalRelativeAngle(
			Math.atan2(x - gunInitX(), y - gunInitY()) - m_targBearing);
		int minGf = (int)(Prediction.SIZE*(angle - distErr - m_initialState.m_angleBehind)
			/(m_initialState.m_angleAhead - m_initialState.m_angleBehind));
		int maxGf = (int)(Prediction.SIZE*(angle + distErr - m_initialState.m_angleBehind)
			/(m_initialState.m_angleAhead - m_initialState.m_angleBehind));
		if (minGf > maxGf)
		{
			int t = minGf;
			minGf = maxGf;
			maxGf = t;
		}

		double hits = 0;
		for (int gf = Math.max(0, minGf); gf <= Math.min(Prediction.SIZE - 1, maxGf); gf += 1)
		{
			hits += m_mergedPrediction.get(gf);
		}

		return hits;
	}

	/** Calculate any hits if bullet is at given position (centre of bullet). */
	public double calcHit(double x, double y, double opponentScale, int dt)
	{
		double dx = x - gunInitX();
		double dy = y - gunInitY();
		double distance = Math.sqrt(dx*dx + dy*dy);
		double shotDistance = shotDist() + dt*shotSpeed();

		// if predicted enemy location is further away than the bullet, ignore it as it is behind it.
		if (Math.abs(distance - shotDistance) > 20.0*1.415)
			return 0;

		// calculate index (gf) into datafile based on shot distance and offset.
		double gf = m_initialState.calcGfFromPos(x, y);
		// Bin = floor(101*gf), e.g. gf 0.5 gives bin 50. A gf outside [0,1) scores 0.
		int gfIndex = (int)Math.floor(Prediction.SIZE*gf);

		if (gfIndex >= 0 && gfIndex < Prediction.SIZE)
			return m_kernelPrediction.get(gfIndex);

		return 0;
	}


	/**
	* Update predictors. {@code useCrowdTargetting} indicates whether
	* predictor weights should be incremented.
	*/
	public void learn(CrowdTargetting crowdTargetting, PredState finalState, boolean useCrowdTargetting)
	{
		double x, y;
		// The bullet's position is used when there is one, otherwise the target's.
		if (finalState.m_bullet != null)
		{
			x = finalState.m_bullet.getX();
			y = finalState.m_bullet.getY();
		}
		else
		{
			x = finalState.m_target.x();
			y = finalState.m_target.y();
		}

		// calculate actual angle offset and calculate the corresponding guessfactor.
		double gf = m_initialState.calcGfFromPos(x, y);
		Debug.printf("simple gf pred - learn gf %g\n", gf);
		int gfIndex = Prediction.gfToIndex(gf);

		List<PredictorInfo> infos;
		infos = crowdTargetting.getPredictorInfoList();

		// individual predictor scaling factors (unnormalised)
		double[] skillAtTagging = new double[infos.size()];
		double totalSkillAtTagging = 0;


		// calculate window size in bins covering the bot at this distance
		double distance = Math.hypot(m_initialState.m_gun.x() - x,
			m_initialState.m_gun.y() - y);
		double angleSpan = Math.abs(m_initialState.m_angleAhead - m_initialState.m_angleBehind);

		// Closer than 51 units the half-width is capped at pi/2, where asin would give NaN.
		double radianOffset = Math.asin(Math.min(1, 51.0 / distance));
		// At 500 units asin(0.102) is about 0.102. With a 1.0 span that is 10.3 bins, ceil 11, +2
		// is 13. That makes begin 6 and the window gfIndex-6..gfIndex+6.
		int hitradius = (int)Math.ceil(radianOffset*Prediction.SIZE/angleSpan);

		// round up radius
		hitradius += 2;

		int begin = hitradius / 2;
		int end = hitradius;


		for (int i = 0; i < infos.size(); i++)
		{

			// Each predictor gets back the data it returned from predict when the wave fired.
			infos.get(i).getPredictor().learn(m_initialState, finalState, m_predictData.get(i), gf, useCrowdTargetting);

			// sum this predictor's values over the window around the real gf
			double localTotal = 0;
			for (int p = 0; p < end; p++)
			{
				int index = gfIndex + p - begin;

				if (index >= 0 && index < Prediction.SIZE)
					localTotal += m_predictions.get(i).get(index);
			}
			skillAtTagging[i] = localTotal;

			totalSkillAtTagging += skillAtTagging[i];
		}

		// Guards division when no predictor put mass near the real gf. Every increment is then 0.
		if (totalSkillAtTagging == 0)
			totalSkillAtTagging = 1;


		// Predictors always learn. Their weights change only when crowd targetting is on.
		if (!useCrowdTargetting)
			return;


		// scale individual scaling factors to unit sum.
		for (int i = 0; i < infos.size(); i++)
		{
			// When any predictor scored, this wave's increments sum to 1.
			infos.get(i).incWeight(skillAtTagging[i]/totalSkillAtTagging);
		}
	}

	/** Create a virtual surf prediction into a memory Prediction object. */
	private void generatePrediction(CrowdTargetting crowdTargetting)
	{
		for (PredictorInfo info : crowdTargetting.getPredictorInfoList())
		{
			Prediction predict = new Prediction();

			Object data = info.getPredictor().predict(m_initialState, predict);

			m_predictions.add(predict);
			m_predictData.add(data);

			// Merged bin = sum of each prediction times that predictor's current weight.
			m_mergedPrediction.accumulate(predict, info.getWeight());
		}

		// measure bullet traversal over enemy 'hitbox'
		double dist = Math.hypot(m_initialState.m_gun.x() - m_initialState.m_target.x(),
			m_initialState.m_gun.y() - m_initialState.m_target.y());
		double angleSpan = Math.abs(m_initialState.m_angleAhead - m_initialState.m_angleBehind);
		// Half-width of a 51-unit target, converted to bins; closer than 51 units, pi/2.
		double radius = Math.asin(Math.min(1, 51.0 / dist))*Prediction.SIZE/angleSpan;
		kerneliseCosine(radius, m_mergedPrediction, m_kernelPrediction);
	}


	private void kerneliseSimple(double radius, Prediction p, Prediction surf)
	{
		int end = (int)(radius + 0.5);
		int begin = end/2;

		double total = 0;

		// running sum over a window of 'end' bins
		for (int i = 0; i < Prediction.SIZE + end; i++)
		{
			if (i - end >= 0)
				total -= p.get(i - end);
			if (i < Prediction.SIZE)
				total += p.get(i);
			if (i - begin >= 0 && i - begin < Prediction.SIZE)
				surf.set(i - begin, total);
		}
	}

	/**
	* Kernelise a simple gf prediction with a raised cosine window.
	*/
	private void kerneliseCosine(double w, Prediction p, Prediction pk)
	{
		double wgt = 1;

		// width must round to at least 1. At 0 the weight below is 0/0.
		int width = (int)(w + 0.5);

		double[] weight = new double[2*width + 1]; 	// cosine weight array for score smoothing

		// calculate cosine weighting to each surf channel.
		for (int s = 0; s <= width; s += 1)
		{
			// Weights 1+cos run from 2 at the centre to 0 at ±width. Width 2 gives 0,1,2,1,0.
			wgt = 1 + Math.cos(s*Math.PI/width);
			weight[width + s] = wgt;
			weight[width - s] = wgt;
		}

		// convolve prediction with the weights
		for (int i = 0; i < Prediction.SIZE; i++)
		{
			wgt = 0.0;
			for (int s = -width; s <= width; s += 1)
			{
				// Bins past 0..100 are skipped, so edge bins collect less mass.
				if (i+s >= 0 && i+s < Prediction.SIZE)
					wgt += p.get(i+s)*weight[width + s];
			}
			pk.set(i, wgt);
		}
	}
}
