/*
 * Scores three fixed aimers (direct, linear and circular) by their hit ratios and adds each ratio
 * to the bin of the guess factor that aimer would fire at. Hit and total counts are stored per id
 * in StaticStore and start at 1, so every ratio starts at 1 and never divides by zero. learn
 * counts a hit for an aimer when the visited guess factor is within 0.05 of that aimer's predicted
 * factor.
 */
package tcf;

class SimplePredictor extends AbstractPredictor {
    int m_hits[] = new int[3];
    int m_total[] = new int[3];

    SimplePredictor(String id) {
        if (StaticStore.get("SimplePredictor.hits." + id) != null) {
            m_hits = (int[]) StaticStore.get("SimplePredictor.hits." + id);
            m_total = (int[]) StaticStore.get("SimplePredictor.total." + id);
        } else {
            for (int i = 0; i < 3; i++) {
                m_hits[i] = m_total[i] = 1;
            }
            StaticStore.put("SimplePredictor.hits." + id, m_hits);
            StaticStore.put("SimplePredictor.total." + id, m_total);
        }
    }

    //predict
    public Object predict(PredState ps, Prediction target) {
        target.clear();

        //direct
        final double gfDirect = ps.calcGfFromPos(ps.m_target.x(), ps.m_target.y());
        // If two aimers fall in the same bin, their ratios add together there.
        target.addGf(gfDirect, (double) m_hits[0] / m_total[0]);

        //linear
        double p[] = new double[2];
        // p is reused as the output buffer for both predictions, holding x in p[0] and y in p[1].
        ps.m_arena.linearPrediction(ps.m_target, ps.m_gun, ps.m_shotSpeed, p);
        final double gfLinear = ps.calcGfFromPos(p[0], p[1]);
        target.addGf(gfLinear, (double) m_hits[1] / m_total[1]);

        //circular
        ps.m_arena.circularPrediction(ps.m_target, ps.m_gun, ps.m_shotSpeed, p);
        final double gfCircular = ps.calcGfFromPos(p[0], p[1]);
        target.addGf(gfCircular, (double) m_hits[2] / m_total[2]);

        // The order (direct, linear, circular) matches the counter indices 0 to 2 that learn
        // updates.
        return new double[]{gfDirect, gfLinear, gfCircular};
    }

    //learn
    public void learn(PredState ps, PredState psSwitched, Object predictorData, double visitingGf, boolean isHistorical) {
        if (predictorData instanceof double[] && isHistorical) {
            final double[] data = (double[]) predictorData;
            for (int i = 0; i < 3; i++) {
                // 0.05 spans about 5 of the 101 bins; a predicted 0.40 with a visited 0.43 counts
                // as a hit.
                final double epsilon = 0.05;
                learn(i, Math.abs(visitingGf - data[i]) < epsilon);
            }
        }
    }

    private void learn(int index, boolean hit) {
        if (hit) {
            m_hits[index]++;
        }
        m_total[index]++;
    }
}
