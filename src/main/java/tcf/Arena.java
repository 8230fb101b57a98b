package tcf;

import robocode.Robot;
import robocode.util.Utils;

/**
 * Battlefield bounds. MIN_* and MAX_* limit a robot's centre, inset by half the robot size from
 * the walls.
 */
class Arena
{
	public final double WIDTH;
	public final double HEIGHT;
	public final double MIN_X;
	public final double MIN_Y;
	public final double MAX_X;
	public final double MAX_Y;
	public final double CEN_X;
	public final double CEN_Y;

	Arena(double w, double h, double bw, double bh)
	{
		WIDTH = w;
		HEIGHT = h;
		// For an 800x600 field and a 36x36 robot, x runs 18..782 and y runs 18..582.
		MIN_X = bw/2;
		MIN_Y = bh/2;
		MAX_X = WIDTH - bw/2;
		MAX_Y = HEIGHT - bh/2;
		CEN_X = WIDTH/2;
		CEN_Y = HEIGHT/2;
	}

	Arena(Robot robot)
	{
		this(robot.getBattleFieldWidth(),
			robot.getBattleFieldHeight(),
			robot.getWidth(), robot.getHeight());
	}

	/** Clip coords so bot doesn't hit robcode walls (inc. margin). */
	double clipX(double x)
	{
		return Math.min(Math.max(MIN_X, x), MAX_X);
	}

	double clipY(double y)
	{
		return Math.min(Math.max(MIN_Y, y), MAX_Y);
	}

	double clipX(double x, int margin)
	{
		// Uses a fixed margin from the real walls and ignores robot size.
		return Math.min(Math.max(margin, x), WIDTH - margin);
	}

	double clipY(double y, int margin)
	{
		return Math.min(Math.max(margin, y), HEIGHT - margin);
	}

	/** Return true if given point 'in bounds' for a robot. */
	boolean containsRobot(double x, double y)
	{
		return MIN_X <= x && x <= MAX_X
			&& MIN_Y <= y && y <= MAX_Y;
	}

	/** Return true if given point 'in bounds' for a pellet etc. */
	boolean containsPoint(double x, double y)
	{
		return 0 <= x && x <= WIDTH
			&& 0 <= y && y <= HEIGHT;
	}

	/**
	* Predict future position assuming no change in bearing.
	* Return num ticks until collision. */
	double linearPrediction(double fx, double fy,
		double fvx, double fvy, double ex, double ey, double shotSpeed)
	{
		// simulate future positions until bullet can reach it
		int time;
		// No upper bound: this ends only when the bot leaves robot bounds or the bullet can reach
		// it. A bot already out of bounds gives 0.
		for (time = 0; ; time += 1)
		{
			// position bot after time ticks.
			double nx = fx + (time)*fvx;
			double ny = fy + (time)*fvy;

			// return time once bot has gone offscreen.
			if (nx < MIN_X || nx > MAX_X || ny < MIN_Y || ny > MAX_Y)
				break;

			// return time once bullet can reach bot.
			double ax = ex - nx;
			double ay = ey - ny;
			// Squares are compared to skip a sqrt. The bullet has gone time*shotSpeed, e.g. 20
			// ticks at 11 is 220 units.
			if (ax*ax + ay*ay < time*time*shotSpeed*shotSpeed)
				break;
		}

		return time;
	}
		
	double linearPrediction(Bot pred, Bot self,
		double shotSpeed, double[] enemyPred)
	{
		// Robocode headings are 0 at north and run clockwise, so x takes sin and y takes cos.
		double fvx = Math.sin(pred.heading())*pred.speed();
		double fvy = Math.cos(pred.heading())*pred.speed();

		double time = linearPrediction(
			pred.x(), pred.y(), fvx, fvy, self.x(), self.y(), shotSpeed);

		enemyPred[0] = pred.x() + time*fvx;
		enemyPred[1] = pred.y() + time*fvy;

		return time;
	}

	/**
	* Predict future position assuming no change in angular velocity.
	* Return num ticks until collision. */
	double circularPrediction(double fx, double fy,
		double fHeading, double fSpeed, double fOldHeading, double ex, double ey, double shotSpeed,
		double[] enemyPred)
	{
		// Turn per tick from the last two headings. The normalising keeps a wrap through 0 from
		// reading as nearly a full turn.
		double fTurnRate = Utils.normalRelativeAngle(fHeading - fOldHeading);

		// simulate future positions until bullet can reach it
		int time;
		for (time = 0; ; time += 1)
		{
			// once bot off screen, limit to edge.
			if (fx < MIN_X || fx > MAX_X || fy < MIN_Y || fy > MAX_Y)
			{
				// The point has already stepped past a bound, so it is clamped back onto the edge.
				fx = Math.max(MIN_X, Math.min(fx, MAX_X));
				fy = Math.max(MIN_Y, Math.min(fy, MAX_Y));
				break;
			}

			// return time once bullet can reach bot.
			double ax = ex - fx;
			double ay = ey - fy;
			if (ax*ax + ay*ay < time*time*shotSpeed*shotSpeed)
				break;

			// advance bot by one tick.
			fx += fSpeed*Math.sin(fHeading);
			fy += fSpeed*Math.cos(fHeading);
			// Speed and turn rate stay constant for the whole simulation.
			fHeading += fTurnRate;
		}

		enemyPred[0] = fx;
		enemyPred[1] = fy;

		return time;
	}

	double circularPrediction(HistoryBot pred, Bot self,
		double shotSpeed, double[] enemyPred)
	{
		return circularPrediction(pred.x(), pred.y(),
			pred.heading(), pred.speed(),
			pred.past().heading(),
			self.x(), self.y(), shotSpeed,
			enemyPred);
	}

	/** Get Manhattan distance from nearest corner. */
	double cornerDistManhattan(double x, double y)
	{
		// 0 at a corner of robot bounds, growing toward the centre.
		return Math.min(x - MIN_X, MAX_X - x)
			+  Math.min(y - MIN_Y, MAX_Y - y);
	}

	/** Return closest distance from bot to edge of arena. */
	double edgeDist(double x, double y)
	{
		// Measured to the real walls, not to robot bounds.
		return Math.min(Math.min(x, WIDTH - x), Math.min(y, HEIGHT - y));
	}

	/** Return X coord of the edge closest to robot x position. */
	double closestEdgeX(double x)
	{
		return x < CEN_X ? MIN_X : MAX_X;
	}

	/** Return Y coord of the edge closest to robot y position. */
	double closestEdgeY(double y)
	{
		return y < CEN_Y ? MIN_Y : MAX_Y;
	}

	/**
	* Calculate straight line distance to any edge of arena if bot starts
	* moving forward (or stays if already moving forward.
	* Ignore opposite side of arena. (robot size is allowed for separately)
	*/
	double edgeDistAhead(Bot b)
	{
		// When speed is 0 both components are 0. All four tests below then pass, giving the
		// distance to the nearest edge.
		double dx = Math.sin(b.heading())*Math.signum(b.speed());
		double dy = Math.cos(b.heading())*Math.signum(b.speed());

		double best = Double.POSITIVE_INFINITY;
		if (dx <= 0)
			best = Math.min(best, b.x() - MIN_X);
		if (dx >= 0)
			best = Math.min(best, MAX_X - b.x());
		if (dy <= 0)
			best = Math.min(best, b.y() - MIN_Y);
		if (dy >= 0)
			best = Math.min(best, MAX_Y - b.y());

		return best;
	}

	/**
	* Calculate straight line distance to any edge of arena.
	* Looks both forward and backward.
	* Ignore opposite side of arena. (robot size is allowed for separately)
	*/
	double linearDistAhead(Bot b)
	{
		double signVe = Math.signum(b.speed());
		if (signVe == 0) signVe = 1; // if stopped, treat like moving forward
		double dx = Math.sin(b.heading())*signVe;
		double dy = Math.cos(b.heading())*signVe;

		double best = Double.POSITIVE_INFINITY;
		// Dividing by the component gives distance along the heading. Heading east at x=700 of 800
		// gives (800-700)/1 = 100. A zero component is skipped, and at least one is always
		// non-zero.
		if (dx < 0)
			best = Math.min(best, b.x()/-dx);
		if (dx > 0)
			best = Math.min(best, (WIDTH - b.x())/dx);
		if (dy < 0)
			best = Math.min(best, b.y()/-dy);
		if (dy > 0)
			best = Math.min(best, (HEIGHT - b.y())/dy);

		return best;
	}
}
