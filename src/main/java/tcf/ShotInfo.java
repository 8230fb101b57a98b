package tcf;

/**
 * Keeps a score for each shot type in an array that is shared through StaticStore by id. Each
 * score starts at 0.5 and is moved toward observed outcomes by an average with weight 1/N.
 */
class ShotInfo {
    static final int N = 20;

    double[] m_info;

    ShotInfo(String id, int nShotTypes) {
        if (StaticStore.get(id) != null) {
            m_info = (double[]) StaticStore.get(id);
        } else {
            m_info = new double[nShotTypes];
            StaticStore.put(id, m_info);
            for (int i = 0; i < m_info.length; i++) {
                m_info[i] = 0.5;
            }
        }
    }

    int getBestShotType() {
        int r = 0;
        for (int i = 1; i < m_info.length; i++) {
            // Only a strictly larger score replaces r, so ties keep the lowest index.
            if (m_info[r] < m_info[i]) {
                r = i;
            }
        }
        return r;
    }

    void incShotType(int shotType, double p) {
        // For example, a score of 0.5 and an outcome p of 1.0 give 0.5 + 0.5 / 20 = 0.525.
        m_info[shotType] += (p - m_info[shotType]) / N;
    }

    double getProb(int shotType) {
        return m_info[shotType];
    }
}
