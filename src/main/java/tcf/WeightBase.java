package tcf;

/**
 * Weight of a predictor, adjusted after seeing the visited guess factor.
 */
interface WeightBase {
    //get weight
    public double getWeight();

    //learn
    public void learn(double visitingGf, Prediction p);
}
