/*
 * Keeps a fixed array of N_PAST SimBot snapshots of one robot, with slot 0 the newest state that
 * the Bot accessors report and slot 1 the state before the last update. Each update rotates the
 * array so that the oldest snapshot object becomes slot 0 and is then overwritten, so no SimBot is
 * allocated after construction. The copy constructor deep-copies every slot. initHistory fills
 * every slot with the same scanned state, so past(i) returns that state rather than blank defaults
 * before N_PAST updates have arrived.
 */
package tcf;

import robocode.ScannedRobotEvent;

class HistoryBot implements Bot
{
    public static final int N_PAST = 50;

    SimBot[] m_past = new SimBot[N_PAST];

    HistoryBot()
    {
	// m_past[0] - actual state
	// m_past[1] - state at last scan
	// m_past[2..N_PAST-1] - historical state
	for (int i = 0; i < N_PAST; i ++)
	{
	    m_past[i] = new SimBot();
	}
    }

    // deep copy
    HistoryBot(HistoryBot hb)
    {
	for (int i = 0; i < N_PAST; i ++)
	{
	    m_past[i] = new SimBot(hb.m_past[i]);
	}
    }
    
    void initHistory(ScannedRobotEvent scan, Bot you)
    {
	for (int i = 0; i < N_PAST; i ++)
	{
	    m_past[i].copyFrom(scan, you);
	}
    }

    // Bot interface

    public String name()		{ return m_past[0].m_name; }
    public long time()			{ return m_past[0].m_time; }
    public boolean isDead()		{ return false; }
    public double x()			{ return m_past[0].m_x; }
    public double y()			{ return m_past[0].m_y; }
    public double speed()		{ return m_past[0].m_speed; }
    public double heading()		{ return m_past[0].m_heading; }

    // history bot
    private void rotatePastBots()
    {
	// The oldest slot's object is moved to index 0, so callers must overwrite it right after
	// rotating. With N_PAST 50, slot 49 becomes slot 0 and the old slot 0 becomes slot 1.
	SimBot temp = m_past[N_PAST-1];
	for (int i = N_PAST-2; i >= 0; i --)
	{
	    m_past[i+1] = m_past[i];
	}
	m_past[0] = temp;
    }

    // update
    void update(Bot s)
    {
	rotatePastBots();
	m_past[0].copyFrom(s);
    }
    
    void update(ScannedRobotEvent scan, Bot you)
    {
	rotatePastBots();
	m_past[0].copyFrom(scan, you);
    }
    
    void update(String name, long time, double x, double y, double heading, double speed)
    {
	rotatePastBots();
	m_past[0].init(name, time, x, y, heading, speed);
    }
    
    /**
     * This is the state before the most recent update, because every update shifts the previous
     * slot 0 into slot 1.
     */
    Bot past()				{ return m_past[1]; }
    Bot past(int i)			{ return m_past[i]; }
}
