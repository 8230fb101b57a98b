package tcf;

abstract class AbstractPredictor implements PredictorBase
{
	/** Predict for the given position, rather than the real enemy position. */
	public void makePredictionFromPos(PredState s, double eFx, double eFy, Prediction predict)
	{
		// The whole prediction is this one guess factor, with weight 1.
		double gf = s.calcGfFromPos(eFx, eFy);
		predict.clear();
		predict.addGf(gf, 1);
	}
}
