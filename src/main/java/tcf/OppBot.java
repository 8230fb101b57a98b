/*
 * Tracks one scanned opponent by adding each ScannedRobotEvent to the inherited history and
 * keeping the latest event. It also builds two guess-factor guns, a guess-factor model of the
 * opponent and shot-type scores, all keyed by the opponent's name. Gun stats are looked up in
 * StaticStore by that name, so they carry over to later instances.
 */
package tcf;

import robocode.ScannedRobotEvent;

class OppBot extends HistoryBot
{
    ScannedRobotEvent m_ev;

    GfBase m_myGf[];
    int m_myGfStats[];

    GfBase m_hisGf;

    ShotInfo m_si;

    OppBot(ScannedRobotEvent ev, Bot you)
    {
	m_ev = ev;
	initHistory(ev, you);

	m_myGf = new GfBase[]{
	    new CtGuessFactor("MainGun."+ev.getName(), true),
	    new CtGuessFactor("SurferGun."+ev.getName(), false)
	};

	m_myGfStats = new int[m_myGf.length];
	if (StaticStore.get("GunStats."+ev.getName()) != null)
	{
	    m_myGfStats = (int[])StaticStore.get("GunStats."+ev.getName());
	}
	else
	{
	    StaticStore.put("GunStats."+ev.getName(), m_myGfStats);
	    // A fresh stats array starts with 5 for the first gun and 0 for the second, giving the
	    // main gun a head start.
	    m_myGfStats[0] = 5;
	}

	m_hisGf = new DcGuessFactor("HisGuessFactor."+ev.getName());
	m_si = new ShotInfo("ShotInfo."+ev.getName(),Shot.NUM_TYPES);
    }

    ScannedRobotEvent scan() { return m_ev; }

    void update(ScannedRobotEvent ev, Bot you)
    {
	m_ev = ev;
	super.update(ev, you);
    }
}
