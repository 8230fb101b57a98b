package tcf;

// interface to GuessFactor Learner
interface GfBase {
    
    /**
    * let wave learner learn data
    */
    public void learn(double[] data, double guessFactor);

    /*
     * predict best guess factor for this wave
     */
    public double best(double[] data, double bulletSize, TestGf test);
    

    /* 
     * predict all possible guess factors into a list
     */
    public double[][] bestList(double[] data);

    /**
     * Fills prediction with weighted guess factors for the given features.
     */
    public void predict(double[] gfData, Prediction prediction);
    
}
