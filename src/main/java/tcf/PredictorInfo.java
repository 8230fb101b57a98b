/*
 * Pairs a predictor with a mutable weight; incWeight adds to it with no bounds, so the weight can
 * become negative or grow without limit.
 */
package tcf;

class PredictorInfo
{
    PredictorBase m_predictor;
    double m_weight;

    PredictorInfo(PredictorBase predictor, double weight)
    {
	m_predictor = predictor;
	m_weight = weight;
    }


    public PredictorBase getPredictor()
    {
	return m_predictor;
    }


    public double getWeight()
    {
	return m_weight;
    }


    public void incWeight(double da)
    {
	m_weight += da;
    }
}
