/*
 * Read-only view of a robot's name, game time, death flag, heading, speed and position.
 */
package tcf;

interface Bot
{
	public String name();
	public long time(); // game timestamp
	public boolean isDead();

	public double heading();
	public double speed();

	public double x();
	public double y();
}
