package tcf;

import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * A plain bot state that can be stepped forward with the movement rules.
 */
class SimBot implements Bot
{
    SimBot()
    {
    }

    SimBot(Bot bot)
    {
	m_name = bot.name();
	m_time = bot.time();
	m_x = bot.x();
	m_y = bot.y();
	m_speed = bot.speed();
	m_heading = bot.heading();
    }

    SimBot(String name, long time, double x, double y, double heading, double speed)
    {
	m_name = name;
	m_time = time;
	m_x = x; 
	m_y = y;
	m_speed = speed;
	m_heading = heading;
    }

    void init(String name, long time, double x, double y, double heading, double speed)
    {
	m_name = name;
	m_time = time;
	m_x = x; 
	m_y = y;
	m_speed = speed;
	m_heading = heading;
    }

    void copyFrom(Bot s)
    {
	m_name = s.name();
	m_time = s.time();
	m_x = s.x();
	m_y = s.y();
	m_speed = s.speed();
	m_heading = s.heading();
    }

    void copyFrom(ScannedRobotEvent scan, Bot you)
    {
	m_name = scan.getName();
	m_time = scan.getTime();
	// Absolute bearing is the scan bearing plus our heading; x uses sin and y cos because 0 is
	// north.
	double azimuth = scan.getBearingRadians() + you.heading();
	m_x = you.x() + scan.getDistance() * Math.sin(azimuth);
	m_y = you.y() + scan.getDistance() * Math.cos(azimuth);
	m_speed = scan.getVelocity();
	m_heading = scan.getHeadingRadians();
    }

    public String name() { return m_name; }
    public long time() { return m_time; }
    public boolean isDead() { return false; }
    public double x() { return m_x; }
    public double y() { return m_y; }
    public double speed() { return m_speed; }
    public double heading() { return m_heading; }

    /**
     * Advances one tick, turning first and then changing speed, and moves using the new heading
     * and speed.
     */
    void next(double targetHeading, double targetSpeed)
    {
        // Calculate deltaHeading:
        // Turn towards the wanted heading
        double dh = Utils.normalRelativeAngle(targetHeading - m_heading);

        // Limit turn with turn rate
        double maxTurn = Rules.getTurnRateRadians(m_speed);
	if (Math.abs(dh) > maxTurn)
	{
	    dh = Math.signum(dh) * maxTurn;
	}

        // Adjust the heading:
        m_heading += dh;

        // Set deltaSpeed = targetSpeed - currentSpeed:

        // The deltaSpeed for accelerating is:
        //  Current V >= 0, so V(t+1) = V + 1
        //  Current V < 0, so V(t+1) = V + 2

        // The deltaSpeed for deccelerating is:
        //  Current V > 0, so V(t+1) = V - 2
        //  Current V <= 0, so V(t+1) = V - 1
        double ds = targetSpeed - m_speed;

	// From standstill, speed changes by at most 1 in either direction.
	if (m_speed == 0.0)
	{
	    // limit acceleration from standstill
	    if (Math.abs(ds) > 1.0)
	    {
		ds = Math.signum(ds);
	    }
	}
	else if (m_speed < 0.0)
	{
	    // While reversing, braking (+) can reach 2 but speeding up backwards only 1.
	    if (ds < -1.0)
	    {
		ds = -1.0;
	    }
	    else if (ds > 2.0)
	    {
		ds = 2.0;
	    }
	}
	else
	{
	    // m_speed > 0.0
	    if (ds > 1.0)
	    {
		ds = 1.0;
	    }
	    else if (ds < -2.0)
	    {
		ds = -2.0;
	    }
	}
        // Adjust the speed
        m_speed += ds;

        // Calculate x,y
        m_x += m_speed * Math.sin(m_heading);
        // Position uses the updated speed and heading, matching the order above.
        m_y += m_speed * Math.cos(m_heading);
    }

    String m_name;
    long m_time;

    double m_x;
    double m_y;

    double m_speed;
    double m_heading;
}
