/*
 * A wave that records the target's bearing from the gun at firing and two reachable angles from
 * GuessFactor.calcAngle, together with the feature vector and learners it was fired with.
 * calcGuessFactor maps a position's bearing, relative to the firing bearing, onto the span from
 * angleBehind at 0 to angleAhead at 1.
 */
package tcf;

import robocode.util.Utils;

class GuessFactorWave extends Wave {
    Bot    m_target;
    double m_targBearing;
    double m_angleAhead;
    double m_angleBehind;

    double [] m_gfData;
    
    GfBase [] m_gf; // gf learner
    double [] m_gfValues;
    int    [] m_gfStats;
    
    GuessFactorWave(Bot gun, double bulletSpeed, Bot target, double [] gfData, 
        GfBase[] gf, double [] gfValues, int []gfStats)
    {
        super(gun, bulletSpeed);
        m_target = target;
        m_targBearing = Math.atan2(target.x() - gun.x(), target.y() - gun.y());
        // angleAhead assumes the target keeps its current lateral direction, and angleBehind
        // assumes it reverses.
        m_angleAhead = GuessFactor.calcAngle(true, gun, bulletSpeed, target);
        m_angleBehind = GuessFactor.calcAngle(false, gun, bulletSpeed, target);
        m_gfData = gfData; 
        m_gf =  gf;
        m_gfValues = gfValues;
        m_gfStats = gfStats;
    }

    Bot target() { return m_target; } 

    double bearing() { return m_targBearing; }
    
    boolean hasHit() { return super.hasHit(m_target); }
    boolean hasMissed() { return super.hasMissed(m_target); }

    double [] getGfData() { return m_gfData; }
    GfBase [] getGf() { return m_gf; }

    double [] getGfValues() { return m_gfValues; }
    int    [] getGfStats()  { return m_gfStats; }
    double getAngleAhead() { return m_angleAhead; }
    double getAngleBehind() { return m_angleBehind; }
    
    double calcGuessFactor(double x, double y)
    { 
        double a = Math.atan2(x - m_gunX, y - m_gunY);
        // Normalising keeps the offset small across the ±π seam. With angleAhead 0.5 and
        // angleBehind -0.5, an offset of 0.25 gives (0.25+0.5)/1 = 0.75.
        a = Utils.normalRelativeAngle(a - m_targBearing);
        return GuessFactor.angleToGf(a, m_angleAhead, m_angleBehind);
    }

    double calcGuessFactor() { return calcGuessFactor(m_target.x(), m_target.y()); }
}
