/*
 * A WeightBase whose learn does nothing, so getWeight always returns the value given to the
 * constructor.
 */
package tcf;

class SimpleWeight implements WeightBase {
    private double m_weight;

    SimpleWeight(double weight) {
        m_weight = weight;
    }

    public double getWeight() {
        return m_weight;
    }

    public void learn(double visitingGf, Prediction p) {
    }
}
