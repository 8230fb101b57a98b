/*
 * Models a virtual bullet flying in a straight line at fixed speed from a start point toward a
 * target point. The velocity is fixed at construction, tick advances the position and the
 * travelled distance by one step, and futureX/futureY extrapolate without changing state. Each
 * shot also records its opponent, type, weight and firing time for later scoring.
 */
package tcf;

/**
 * A straight-line virtual bullet. The type values index ShotInfo entries, and OppBot passes
 * NUM_TYPES as their count.
 */
class Shot {
    static final int
            TYPE_HOT = 0,
            TYPE_LINEAR = 1,
            TYPE_CIRCULAR = 2,
            TYPE_GF = 3,
            NUM_TYPES = 4;
    OppBot m_opp;
    int m_type;
    double m_weight;
    long m_time;
    double m_dist;

    double m_speed;

    double m_initialX;
    double m_initialY;

    double m_x;
    double m_y;

    double m_vx;
    double m_vy;

    Shot(OppBot opp, int type, double weight, long time, double initialX, double initialY, double targetX, double targetY, double speed) {
        m_opp = opp;
        m_type = type;
        m_weight = weight;
        m_time = time;

        m_initialX = initialX;
        m_initialY = initialY;

        m_x = m_initialX;
        m_y = m_initialY;

        m_dist = 0.0;

        // The bearing is measured clockwise from north, so a target due east gives π/2, which
        // makes vx equal the speed and vy zero.
        final double angle = Math.atan2(targetX - initialX, targetY - initialY);

        m_speed = speed;
        m_vx = m_speed * Math.sin(angle);
        m_vy = m_speed * Math.cos(angle);
    }

    OppBot getOpp() {
        return m_opp;
    }

    int getType() {
        return m_type;
    }

    double getWeight() {
        return m_weight;
    }

    long getTime() {
        return m_time;
    }

    double getInitialX() {
        return m_initialX;
    }

    double getInitialY() {
        return m_initialY;
    }

    double getX() {
        return m_x;
    }

    double getY() {
        return m_y;
    }

    double getDist() {
        return m_dist;
    }

    void tick() {
        m_x += m_vx;
        m_y += m_vy;
        // Because the velocity is constant, m_dist always equals the distance from the initial
        // point.
        m_dist += m_speed;
    }

    /**
     * Gives the position after the given number of further ticks; futureX(0) is the current x.
     */
    double futureX(int tick) {
        return m_x + m_vx * tick;
    }

    double futureY(int tick) {
        return m_y + m_vy * tick;
    }
}
