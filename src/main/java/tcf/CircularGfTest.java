/*
 * Bounds the guess factors a target could reach by finding, on each side of the gun-to-target
 * bearing, the widest angle within 50 degrees whose point at the target's distance still lies on
 * the battlefield. The constructor does all the work once, and test then checks guess factors
 * against that inclusive range.
 */
package tcf;

class CircularGfTest implements TestGf
{
	double m_minGf, m_maxGf;

	CircularGfTest(Bot self, Bot target, Arena arena, double maxEscapeAngle, double minEscapeAngle)
	{
		// calculate target bearing and distance of bots.
		double targetBearing = Math.atan2(target.x() - self.x(), target.y() - self.y());
		double distance = Math.hypot(target.x() - self.x(), target.y() - self.y());

		double minAngle = 0;
		double maxAngle = 0;

		// calc min/max angles robot could drive to.
		for (int mm = 0; mm < 2; mm++)
		{
			// calc angle scale (-MEA to MEA)
			double angle = Math.toRadians(mm == 0 ? 50 : -50);
			// The sign is split off so one downward sweep serves both sides; with 16 steps of
			// 3.125 degrees, angles from 50 down to 0 are tried.
			double angleSign = Math.signum(angle);
			angle = Math.abs(angle);
			double angleStep = angle / 16.0;
			for (; angle >= 0; angle -= angleStep)
			{
				double a = targetBearing + angle*angleSign;
				// Uses containsPoint, the full field rather than the robot-inset bounds, so points
				// within half a robot width of a wall still count as reachable.
				if (arena.containsPoint(self.x() + distance*Math.sin(a),
					self.y() + distance*Math.cos(a)))
					break;
			}

			// The sign is restored so each side maps through the same escape angles.
			double gf = GuessFactor.angleToGf(angle*angleSign, maxEscapeAngle, minEscapeAngle);

			if (mm == 0)
				minAngle = gf;
			else
				maxAngle = gf;
		}

		// The sign of gf depends on which way the escape angles run, so the ends are ordered here.
		m_minGf = Math.min(minAngle, maxAngle);
		m_maxGf = Math.max(minAngle, maxAngle);
	}

	@Override
	public boolean test(double gf)
	{
		return m_minGf <= gf && gf <= m_maxGf;
	}

	@Override
	public String toString()
	{
		return String.format("minGf %g maxGf %g", m_minGf, m_maxGf);
	}


	/**
	 * Prints the ranges for one gun and three target placements on an 800 by 600 field, passing
	 * escape angles of -50 and +50 degrees as max and min in that order.
	 */
	public static void main(String[] args)
	{
		Arena arena = new Arena(800, 600, 36, 36);
		SimBot gun = new SimBot("g", 0, 100, 300, 0, 0);
		SimBot target = new SimBot("t", 0, 700, 300, 0, 0);

		double maxEscapeAngle = Math.toRadians(-50);
		double minEscapeAngle = Math.toRadians(50);
		CircularGfTest gfTest = new CircularGfTest(gun, target, arena, maxEscapeAngle, minEscapeAngle);
		System.out.println(gfTest.toString());

		target = new SimBot("t", 0, 700, 100, 0, 0);
		gfTest = new CircularGfTest(gun, target, arena, maxEscapeAngle, minEscapeAngle);
		System.out.println(gfTest.toString());

		target = new SimBot("t", 0, 700, 500, 0, 0);
		gfTest = new CircularGfTest(gun, target, arena, maxEscapeAngle, minEscapeAngle);
		System.out.println(gfTest.toString());
	}
}
