/*
 * Contract for guess-factor predictors: predict fills a Prediction, and the implementations here
 * expect the object it returns back as predictorData in learn.
 */
package tcf;

interface PredictorBase
{
    //predict
    public Object predict(PredState ps, Prediction p);

    //learn
    public void learn(PredState ps, PredState psSwitched, Object predictorData, double visitingGf, boolean completeLog);
}
