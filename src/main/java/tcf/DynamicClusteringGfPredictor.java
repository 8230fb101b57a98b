/*
 * Wraps DcGuessFactor: predict derives the feature vector from the state and returns it as the
 * tag; learn trains on that tag and the observed guess factor.
 */
package tcf;

class DynamicClusteringGfPredictor extends AbstractPredictor {
    
    DcGuessFactor m_gf;
    
    DynamicClusteringGfPredictor(String name) 
    {
        m_gf = new DcGuessFactor(name);
    }
    
    @Override
    public Object predict(PredState state, Prediction prediction) 
    {
        double [] gfData = Drifter.calcGfData(state.m_arena, state.m_target, state.m_gun);
        m_gf.predict(gfData, prediction);
        return gfData;
    }

    @Override
    public void learn (
		PredState state, PredState newState,
        Object tag, double guessFactor, boolean visitedBefore)
    {
        // Tags that are not double arrays, null included, are ignored.
        if (tag instanceof double [])
        {
            double [] gfData = (double [])tag;
            m_gf.learn(gfData, guessFactor);
        }
    }
}
