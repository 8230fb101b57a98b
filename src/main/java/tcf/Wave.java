/*
 * Models an expanding circle of shot travel from where the gun stood at creation. Each tick grows
 * the radius by the shot speed, and hasHit/hasMissed compare that radius with the opponent's
 * distance from the fixed origin. The origin coordinates are copied, so later gun movement does
 * not move the wave.
 */
package tcf;

class Wave {
    Bot m_gun;
    double m_gunX;
    double m_gunY;
    double m_shotSpeed;
    double m_shotDist;

    Wave(Bot gun, double shotSpeed) {
        m_gun = gun;
        m_gunX = gun.x();
        m_gunY = gun.y();
        m_shotSpeed = shotSpeed;
        m_shotDist = 0.0;
    }

    Bot gun() {
        return m_gun;
    }

    double gunInitX() {
        return m_gunX;
    }

    double gunInitY() {
        return m_gunY;
    }

    double shotDist() {
        return m_shotDist;
    }

    double shotSpeed() {
        return m_shotSpeed;
    }

    void tick() {
        m_shotDist += m_shotSpeed;
    }

    boolean hasHit(Bot opp) {
        final double dx = opp.x() - m_gunX;
        final double dy = opp.y() - m_gunY;
        // Squared distances avoid a square root; this reports a hit once the radius reaches the
        // opponent's centre.
        return m_shotDist * m_shotDist >= dx * dx + dy * dy;
    }

    boolean hasMissed(Bot opp) {
        final double dx = opp.x() - m_gunX;
        final double dy = opp.y() - m_gunY;
        final double BACK_ALLOWANCE = 18.0;
        // Reports a miss only once the radius is 18 past the opponent's centre; an opponent 300
        // away counts as missed at a shot distance of 318 or more.
        return (m_shotDist - BACK_ALLOWANCE) * (m_shotDist - BACK_ALLOWANCE) >= dx * dx + dy * dy;
    }
}
