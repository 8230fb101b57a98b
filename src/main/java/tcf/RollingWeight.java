/*
 * Keeps a weight as a rolling average of how highly a Prediction rated the guess factor that was
 * actually visited.
 */
package tcf;

class RollingWeight implements WeightBase {
    private double m_weight;
    private double m_rollDepth;

    RollingWeight(double weight, double rollDepth) {
        m_weight = weight;
        m_rollDepth = rollDepth;
    }

    public double getWeight() {
        return m_weight;
    }

    static double next(double weight, double rollDepth, double probability) {
        // Equivalent to old + (probability - old) / depth. For example, weight 0.5, depth 10 and
        // probability 1 give (4.5 + 1) / 10 = 0.55; a depth of 1 replaces the weight outright.
        return (weight * (rollDepth - 1.0) + probability) / rollDepth;
    }

    public void learn(double visitingGf, Prediction p) {
        // The visited bin's value is divided by the peak bin's value, so it lies near [0, 1] for
        // non-negative bins; the 0.00001 keeps an all-zero prediction from dividing by zero.
        final double probability = p.get(Prediction.gfToIndex(visitingGf)) / (p.maxValue() + 0.00001);
        m_weight = next(m_weight, m_rollDepth, probability);
    }
}
