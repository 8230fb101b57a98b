package tcf;

/**
 * Segments learning on the first four features, each binned by the SimpleSeg in the same position.
 */
class GuessFactorTargetting extends GuessFactor {
 
    GuessFactorTargetting(String nodeName)
    {
        super(nodeName, new Seg[] {
            new SimpleSeg(-0.5, 8.5, 3),
            new SimpleSeg(0, 1000, 5),
            new SimpleSeg(-2, +2, 3),
            new SimpleSeg(150,300,3),
        });
    }
}
