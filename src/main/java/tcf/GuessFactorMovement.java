package tcf;

/**
 * Unsegmented: with all four segments null, every sample shares segment 0.
 */
class GuessFactorMovement extends GuessFactor {

    GuessFactorMovement(String nodeName)
    {
        super(nodeName, new Seg[] {null,null,null,null});
    }
}
