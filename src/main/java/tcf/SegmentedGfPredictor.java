/*
 * Keeps one Prediction per segment, where a DataSegmenter picks the segment from drift data about
 * the gun and target. The array is stored in StaticStore by name, so learning persists across
 * instances. predict copies the matching segment's distribution into the caller's Prediction and
 * returns that segment's own object, which learn then updates in place.
 */
package tcf;

class SegmentedGfPredictor extends AbstractPredictor {
    private DataSegmenter m_ds;
    private Prediction[] m_p;

    public SegmentedGfPredictor(String name, DataSegmenter ds) {
        m_ds = ds;
        if (StaticStore.get(name + ".p") != null) {
            m_p = (Prediction[]) StaticStore.get(name + ".p");
        } else {
            m_p = new Prediction[ds.size()];
            StaticStore.put(name + ".p", m_p);
            for (int i = 0; i < m_p.length; i++) {
                m_p[i] = new Prediction();
            }
        }
    }

    //predict
    public Object predict(PredState ps, Prediction target) {
        final double[] data = Drifter.calcGfData(ps.m_arena, ps.m_target, ps.m_gun);
        final int seg = m_ds.seg(data);
        final Prediction p = m_p[seg];
        target.copyFrom(p);
        return p;
    }

    //learn
    public void learn(PredState ps, PredState psSwitched, Object predictorData, double visitingGf, boolean isHistorical) {
        // Only historical samples with a Prediction as data cause an update; anything else is
        // ignored.
        if (predictorData instanceof Prediction && isHistorical) {
            Prediction p = (Prediction) predictorData;
            int index = Prediction.gfToIndex(visitingGf);
            Prediction temp = new Prediction();
            for (int i = 0; i < Prediction.SIZE; i++) {
                // Builds a bump centred on the visited bin that falls off as 1/(1+(d/3)^2): 1 at
                // the centre, 0.5 three bins away and 0.2 six bins away. Each bin is then rolled
                // toward the bump with depth 3.
                double relativeIndex = (index - i) / 3.0;
                temp.set(i, 1.0 / (1.0 + relativeIndex * relativeIndex));
            }
            p.roll(temp, 3.0);
        }
    }
}
