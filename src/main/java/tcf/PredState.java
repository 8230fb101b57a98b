/*
 * Captures one firing situation: copies of the gun and the target history, the shot speed, an
 * optional bullet, and the two guess-factor angle bounds computed once at construction.
 * calcGfFromPos maps a world position to a guess factor by taking its bearing from the gun
 * relative to the target's bearing and scaling that offset between the two bounds.
 */
package tcf;

import robocode.Bullet;
import robocode.util.Utils;

class PredState
{
    final Arena m_arena;
    final SimBot m_gun;

    final double m_shotSpeed;
    final HistoryBot m_target;
    final Bullet m_bullet;

    final double m_angleAhead;
    final double m_angleBehind;

    PredState(Arena a, Bot gun, double shotSpeed, HistoryBot target, Bullet bullet)
    {
	m_arena = a;
	m_gun = new SimBot(gun);
	m_shotSpeed = shotSpeed;
	m_target = new HistoryBot(target);
	m_bullet = bullet;

	m_angleAhead = GuessFactor.calcAngle(true, gun, shotSpeed, target);
	m_angleBehind = GuessFactor.calcAngle(false, gun, shotSpeed, target);
    }

    PredState(Arena a, Bot gun, double shotSpeed, HistoryBot target)
    {
	this(a, gun, shotSpeed, target, null);
    }
    
    public double calcGfFromPos(double tx, double ty)
    {
	final double dx0 = m_target.x() - m_gun.x();
	final double dy0 = m_target.y() - m_gun.y();
	// atan2(dx, dy) gives a bearing measured clockwise from north, the Robocode convention.
	final double angle0 = Math.atan2(dx0, dy0);
	
	final double dx1 = tx - m_gun.x();
	final double dy1 = ty - m_gun.y();
	final double angle1 = Math.atan2(dx1, dy1);
	
	double gf = Utils.normalRelativeAngle(angle1 - angle0);
	// Rescales linearly so that an offset equal to m_angleBehind gives 0 and one equal to
	// m_angleAhead gives 1. For example, with behind -0.4, ahead 0.4 and an offset of 0.2, the
	// result is 0.6 / 0.8 = 0.75. The result is not clamped.
	gf = (gf - m_angleBehind) / (m_angleAhead - m_angleBehind);
	return gf;
    }
}
