/*
 * Learns a single guess-factor histogram, shared across instances by id in StaticStore. Each new
 * visit is weighted m_gain times the previous one, so with a gain above 1, recent visits count
 * more. predict copies the histogram scaled to sum to 1 and returns no predictor data. Once the
 * running total passes 1e10, the histogram is scaled to a total of 1 and the increment restarts at
 * the gain, which keeps the bins' proportions.
 */
package tcf;

class SimpleGfPredictor extends AbstractPredictor {
    Prediction m_prediction;
    double m_total;
    double m_max;
    double m_gain;
    double m_nextIncr;

    SimpleGfPredictor(String id, double gain) {
        m_prediction = new Prediction();
        m_total = 0.0;
        m_max = 0.0;
        m_gain = 1.0;
        m_nextIncr = 1.0;

        // The distribution is shared across rounds by id, and m_total is its sum; m_nextIncr
        // starts fresh for each instance.
        if (StaticStore.get("SimpleGfPredictor:" + id) != null) {
            m_prediction = (Prediction) StaticStore.get("SimpleGfPredictor:" + id);
            m_total = m_prediction.totalValue();
        } else {
            StaticStore.put("SimpleGfPredictor:" + id, m_prediction);
        }
        m_gain = gain;
    }

    //predict
    public Object predict(PredState ps, Prediction target) {
        // With an empty history (total 0), the bins are copied unscaled, so the target comes out
        // all zeros.
        double factor = m_total > 0.0 ? 1.0 / m_total : 1.0;
        for (int i = 0; i < Prediction.SIZE; i++) {
            target.set(i, factor * m_prediction.get(i));
        }
        return null;
    }

    //learn
    public void learn(PredState ps, PredState psSwitched, Object predictorData, double visitingGf, boolean isHistorical) {
        if (isHistorical) {
            m_prediction.addGf(visitingGf, m_nextIncr);
            m_total += m_nextIncr;
            // With gain 1.1, successive visits add 1, 1.1, 1.21 and so on.
            m_nextIncr *= m_gain;
            if (m_total > 10000000000.0) {
                m_prediction.scale(1.0 / m_total);
                m_total = 1.0;
                m_nextIncr = m_gain;
            }
            m_max = m_prediction.maxValue();
        }
    }

    /**
     * Spreads the visit over neighbouring bins as 1/(1+(d/3)^2), adds that bump scaled by
     * m_nextIncr and recomputes the total from the bins. Unlike learn, it rescales when the
     * increment, not the total, passes 1e10.
     */
    public void complexLearn(PredState ps, PredState psSwitched, Object predictorData, double visitingGf, boolean isHistorical) {
        int index = Prediction.gfToIndex(visitingGf);
        Prediction temp = new Prediction();
        for (int i = 0; i < Prediction.SIZE; i++) {
            double relativeIndex = (index - i) / 3.0;
            temp.set(i, 1.0 / (1.0 + relativeIndex * relativeIndex));
        }
        if (isHistorical) {
            m_prediction.accumulate(temp, m_nextIncr);
            m_total = m_prediction.totalValue();
            m_nextIncr *= m_gain;
            if (m_nextIncr > 10000000000.0) {
                m_prediction.scale(1.0 / m_total);
                m_total = m_prediction.totalValue();
                m_nextIncr = m_gain;
            }
            m_max = m_prediction.maxValue();
        }
    }
}
