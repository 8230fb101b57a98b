/*
 * Runs a Robocode robot that, each turn, refreshes its own state, advances its tracked shots and
 * waves, replans its movement target when due, drives, aims and fires at the nearest opponent, and
 * then steers the radar. Enemy fire is detected in onScannedRobot from drops in opponent energy.
 * Each detected shot becomes a CrowdTargettingWave; the grid path scorer penalises those waves,
 * and they teach the shared m_crowd predictors when they pass, hit us or collide with one of our
 * bullets. Our own shots become GuessFactorWave objects that train and score the target's
 * guess-factor guns. Setting m_updateDestCount to zero anywhere forces a replan on the next loop
 * iteration.
 */
package tcf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobocodeFileWriter;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class Drifter extends AdvancedRobot {
	private static final boolean DEBUG_OUTPUT = false;	
	private static final boolean WRITE_DATA = false;	
	/**
	 * Set only by readProperties: mode "tc" stops driving and replanning and fires at full power,
	 * and mode "mc" stops firing.
	 */
	private static boolean TARGETTING_CHALLENGE = false;
	private static boolean MOVEMENT_CHALLENGE = false;

	Arena m_arena;
	double m_x, m_y, m_heading, m_speed;
	/**
	 * Starts at -1, which getTime never returns, so the first updateMyPosition call always takes a
	 * fresh sample.
	 */
	long m_time = -1;
	HistoryBot m_self = new HistoryBot();
	/**
	 * Receives m_self.past() before m_self is updated, so it describes our state one sample
	 * earlier; onScannedRobot pairs it with the opponent's past state when a shot is detected.
	 */
	HistoryBot m_oldSelf = new HistoryBot();
	double m_fireAtX, m_fireAtY;
	
	// current target of our primary movement algorithm
	double m_toX, m_toY;

	
	// movement grid
	double m_gridStep = 25.0;
	/**
	 * Grid origin in pixels and size in cells; a cell index is x + y*m_gridW, so row-major with
	 * m_gridW cells per row.
	 */
	int m_gridX, m_gridY, m_gridW, m_gridH;
	int m_gridSize;
	/**
	 * Filled by updateGrid with 1 at opponent cells, rising values farther away, and -999999 in
	 * the 5x5 block around each opponent.
	 */
	int m_grid[];
	/**
	 * Best 25-step cell path and its per-step scores from updateDestination, kept only for
	 * onPaint.
	 */
	int m_gridPath[];	// path for debug drawing
	int m_gridPathValue[]; 
	
	// path 2
	double m_px[], m_py[];
	/**
	 * Next index into m_pathX/m_pathY for drive; reset to 0 whenever a new path is stored.
	 */
	int m_pathT;	// path index for simulation

	/**
	 * Path positions and per-step signed speeds built by updateDestinationChar; drive follows them
	 * until the index nears the end.
	 */
	double m_pathX[], m_pathY[];
	int m_pathV[];
	
	// update destination every 20 turns
	int m_updateDestCount = 0;
	
	// wait before we fire at the robot
	int m_waitFireTicks = 0;
	
	// offsets of the surrounding cells (used when building the distance field)
	int m_dx[] = {0,1,1,1,0,-1,-1,-1};
	/**
	 * Even indices are orthogonal neighbours and odd indices diagonal ones, which updateGrid uses
	 * via (j & 1) to charge diagonals one more.
	 */
	int m_dy[] = {1,1,0,-1,-1,-1,0,1};
	
	// target opp for debug drawing
	OppBot m_targetOpp = null;
	
	// number of known opponents
	int m_oppCount = 0;
	
	BufferedWriter m_dataFile;
		
	// opponents
	Map<String,OppBot> m_bots = new HashMap<String,OppBot>();

	// opponent shots
	List<Shot> m_oppFire = new ArrayList<Shot>();
	
	// guess factor waves
	List<GuessFactorWave> m_waves = new ArrayList<GuessFactorWave>();	
	
	// targetting with crowd targetting
	CrowdTargetting m_crowd = new CrowdTargetting();
	/**
	 * Waves for enemy shots detected through energy drops; removed once they pass us or collide
	 * with our bullet.
	 */
	List<CrowdTargettingWave> m_ctWaves = new ArrayList<CrowdTargettingWave>();		
	
	public void run() {
		Debug.m_out = System.out;
		m_arena = new Arena(this);
		
		setBodyColor(new Color(0, 200, 0));
		setGunColor(new Color(0, 150, 50));
		setRadarColor(new Color(0, 100, 100));
		setBulletColor(new Color(255, 255, 100));
		setScanColor(new Color(255, 200, 200));
		setAdjustGunForRobotTurn(true);

		// The grid leaves at least 25 px per side. For an 800 px width: floor(750/25) = 30 cells,
		// 30*25 = 750, so the origin is (800-750)/2 = 25.
		m_gridW = (int)Math.floor((m_arena.WIDTH - 50)/m_gridStep);
		m_gridH = (int)Math.floor((m_arena.HEIGHT - 50)/m_gridStep);
		m_gridX = (int)((m_arena.WIDTH - m_gridW*m_gridStep)/2);
		m_gridY = (int)((m_arena.HEIGHT - m_gridH*m_gridStep)/2);
		m_gridSize = m_gridW*m_gridH;
		m_grid = new int[m_gridSize];
		
		m_oppCount = 0;
		
		// The predictor set is built only when empty: one SimplePredictor with weight 24, seven
		// SimpleGfPredictor entries with weight 1, then the segmented ones below.
		if (m_crowd.getPredictorInfoList().size() == 0) {
			m_crowd.addPredictor(new PredictorInfo(new SimplePredictor("sp.a"), 24.0));
			
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("a", 1.0), 1.0));
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("b", 1.3), 1.0));
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("c", 1.6), 1.0));
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("d", 2.0), 1.0));
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("e", 2.5), 1.0));
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("f", 4.0), 1.0));
			m_crowd.addPredictor(new PredictorInfo(new SimpleGfPredictor("h", 10.0), 1.0));
			
			{
				Seg segs[] = { 
						new SimpleSeg(0.0, 8.0, 3),
						new SimpleSeg(50.0, 650.0, 3),

						new SimpleSeg(-1.5, 1.5, 3),
						new SimpleSeg(50.0, 350.0, 3),

						new SimpleSeg(0.0, 45.0, 3),
						new SimpleSeg(-4.0, 4.0, 3),
						new SimpleSeg(-400, 400, 4),									
				};
								
				// one predictor for every combination of three segments
				int n = 0;
				// Walks every index triple a < b < c over the seven segments, giving C(7,3) = 35
				// predictors named sgp.0 to sgp.34. Each index is passed to DataSegmenter together
				// with the segment at that index.
				int a = 0;
				int aMax = segs.length-2;
				int b = 1;
				int bMax = segs.length-1;
				int c = 2;
				int cMax = segs.length;
				
				while (a < aMax) {
					DataSegmenter ds = new DataSegmenter(								
							a, segs[a],
							b, segs[b],
							c, segs[c]
						);
								
					String name = String.format("sgp.%d", n++);
								
					m_crowd.addPredictor(new PredictorInfo(new SegmentedGfPredictor(name, ds), 1.0));									
					++c;
					if (c >= cMax) {
						++b;
						if (b >= bMax) {
							// When b runs out, a moves on and b, c restart just above it. The last
							// triple (4,5,6) makes a = 5 = aMax, which ends the loop.
							b = ++a + 1;
						}
						c = b + 1;
					}
				}
			}
		}
		
		processProperties();
				
		// Spins the radar until radarControl sees every opponent and switches to tracking.
		setTurnRadarRight(Double.POSITIVE_INFINITY);
		
		long prevTime = 0;
		for (;;) {
			long time = getTime();
			// Compares with the previous iteration's time; a gap larger than one means the robot
			// lost turns.
			if ((prevTime + 1) < time) {
				System.out.printf("Skipped %d turns!!!!\n", (time - prevTime - 1));
			}
			prevTime = time;
			
			updateMyPosition();
		    
			updateShots();
		    updateWaves();
		    
		    // Replans every 20 iterations. Event handlers set the counter to 0 so the next
		    // iteration replans at once.
		    m_updateDestCount--;
		    if (m_updateDestCount <= 0) {
		    	m_updateDestCount = 20;
		    	updateDestination();
		    }
		    
		    drive();			
			targetOpponent();
			
			radarControl();
			
			// Commits all set* commands queued above and waits for the next turn.
			execute();			
		}		
	}

	private void processProperties() {
		if (!readProperties()) {
			writeDefaultProperties();
		}
	}

	/**
	 * Any failure to open or parse the file returns false, which makes processProperties write the
	 * default file. A missing or unknown mode leaves both challenge flags false.
	 */
	private boolean readProperties() {
		Properties p = new Properties();
		
		try {
			Debug.println(getDataFile("properties.txt"));
			FileInputStream in = new FileInputStream(getDataFile("properties.txt"));
			try {
				p.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		// The comparison is case-insensitive, so "TC" also selects the targeting challenge.
		String mode = p.getProperty("mode");
		TARGETTING_CHALLENGE = "tc".equalsIgnoreCase(mode);
		MOVEMENT_CHALLENGE = "mc".equalsIgnoreCase(mode);		
			
		return true;
	}

	/**
	 * Writes a file with mode=normal. Write errors are printed and then ignored, so the robot
	 * still runs in normal mode.
	 */
	private void writeDefaultProperties() {
		try {
			Debug.println(getDataFile("properties.txt"));
			Writer w = new BufferedWriter(new RobocodeFileWriter(getDataFile("properties.txt")));
			w.write("# properties\r\n");
			w.write("# format: mode={normal, tc, mc}\r\n");
			w.write("mode=normal\r\n");
			w.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void writeData(double[] data, double bestGf) {
	}

	public void onDeath(DeathEvent e) {
				
	}
	
	public void onWin(WinEvent e) {
				
	}


	/**
	 * Both loops walk backwards so removing the element at i does not skip the next one.
	 */
	private void updateWaves() {					
		for (int i = m_waves.size()-1; i >= 0; i--) {
			GuessFactorWave w = m_waves.get(i);
			w.tick();
						
			if (w.target().isDead()) {
				m_waves.remove(i);
				continue;
			}
			
			// Only waves we fired are scored here. Each gun learns the guess factor actually hit,
			// then gets a point if its own guess lands within 25 px (625 = 25 squared) of the
			// target's position at this moment.
			if (w.hasHit() && w.gun() == m_self) {
				double gfHit = w.calcGuessFactor();
				
				m_waves.remove(i);
				
				GfBase gf[] = w.getGf();

				System.out.printf("target %g, %g\n", 
					w.target().x(), w.target().y());
				
				for (int j = 0; j < gf.length; j++) {
					gf[j].learn(w.getGfData(), gfHit);
				
					double angle = w.bearing() + GuessFactor.gfToAngle(w.m_gfValues[j], 
						w.getAngleAhead(), w.getAngleBehind());

					double x = w.gunInitX() + w.shotDist() * Math.sin(angle);
					double y = w.gunInitY() + w.shotDist() * Math.cos(angle);

					double dx = x - w.target().x();
					double dy = y - w.target().y();
					
					System.out.printf("gun %d  %g, %g\n", j, x, y);
					
					if (dx * dx + dy * dy < 625.0) {
						w.m_gfStats[j]++;
					}					
				}
								
				System.out.printf("main %d, surf %d\n", w.m_gfStats[0], w.m_gfStats[1]);
			}
			else if (w.hasMissed()) {
				m_waves.remove(i);			
			}
		}		
		
		for (int i = m_ctWaves.size()-1; i >= 0; i--) {
			CrowdTargettingWave w = m_ctWaves.get(i);
			// Read before tick so a wave whose hit state changes on this tick forces exactly one
			// replan.
			boolean prevHit = w.hasHit(m_self);
			    		    		
			w.tick();
			
			// A wave that passed us without a hit teaches the crowd a miss (false, no bullet), is
			// dropped, and forces a replan.
			if (w.hasMissed(m_self)) {
				Debug.printf("wave missed -- ct learn\n");
				PredState init = new PredState(m_arena, w.liveGun(), w.shotSpeed(), m_self, null);
				w.learn(m_crowd, init, false);						
				m_ctWaves.remove(i);
				m_updateDestCount = 0;
			}
			
			
			if (w.hasHit(m_self) && !prevHit) {
				m_updateDestCount = 0;				
			}			
			
		}
	}
	
	/**
	 * Shots are discarded once their position leaves the rectangle from 0 to WIDTH and 0 to
	 * HEIGHT.
	 */
	private void updateShots() {
		for (int i = m_oppFire.size()-1; i >= 0; i--) {
			Shot s = m_oppFire.get(i);
			s.tick();
			
			if (s.m_x < 0 || s.m_x >= m_arena.WIDTH ||
				s.m_y < 0 || s.m_y >= m_arena.HEIGHT) {
				m_oppFire.remove(i);
			}
		}		
	}
	
	private void updateMyPosition() {
		long time = getTime();
		// updateMyPosition is called from both run and onScannedRobot; the time guard keeps the
		// history from advancing twice in one tick.
		if (m_time != time) {
			m_time = time;
			m_x = getX();
			m_y = getY();
			m_heading = getHeadingRadians();
			m_speed = getVelocity();
			// Must run before m_self.update, which replaces what past() refers to.
			m_oldSelf.update(m_self.past());
			m_self.update(getName(), time, m_x, m_y, m_heading, m_speed);			
		}		
	}
	
	/**
	 * Returns {turn in radians, signed speed}. It drives forwards or backwards, whichever needs
	 * the smaller turn. Example: a target 170 degrees off the nose gives da = 170 and daNeg = -10
	 * degrees, so the bot reverses at -8. A turn of 45 degrees or more halves the speed to 4.
	 */
	private double[] doGoto(Bot b, double toX, double toY) {
	    double a = Math.atan2(toX - b.x(), toY - b.y());
	    double h = b.heading();
	    double hNeg = h + Math.PI; 
	    
	    double da = Utils.normalRelativeAngle(a - h);
	    double daNeg = Utils.normalRelativeAngle(a - hNeg);
	    
	    boolean forward = Math.abs(da) < Math.abs(daNeg);
	    
	    double dir = 0.0, force = 0.0;
	    if (forward) {
	    	force = 8.0;
	    	dir = da;
	    	if (Math.abs(da) >= Math.PI/4) {
	    		force = 4.0;
	    	}
	    }
	    else {
	    	force = -8.0;
	    	dir = daNeg;
	    	if (Math.abs(daNeg) >= Math.PI/4) {
	    		force = -4.0;
	    	}	    	
	    }

	    double d = Math.hypot(toX - b.x(), toY - b.y()); 	    	    
	    // Inside 4*|force| (32 px at speed 8), the speed is capped at sqrt(1+4d)-1, e.g. d = 12
	    // gives 6. Below 0.5 px the bot stops and does not turn.
	    if (d < Math.abs(force) * 4) {
	    	// slow down when approaching the target
	    	double v = Math.max(0, 
	    		Math.sqrt(1 + 4 * d) - 1);
	    	if (Math.abs(force) > v) {
	    		force = v * Math.signum(force);
	    	}
	    	
	    	// stop immediately
	    	if (Math.abs(d) < 0.5) {
	    		force = 0;
	    		dir = 0;
	    	}
	    }
	    
	    // ticks until reaching a wall
	    double vX = b.speed()*Math.sin(b.heading());
	    double vY = b.speed()*Math.cos(b.heading());
	    // t is the number of ticks until the current velocity reaches the MIN/MAX bounds; a still
	    // bot keeps 999. Example: 20 px from the bound at speed 8 gives 2.5 ticks, so the speed is
	    // set to 0.
	    double t = 999;
	    if (vX != 0) {
	    	if (vX < 0) {
	    		t = Math.min(t, (m_arena.MIN_X - b.x())/vX);
	    	}
	    	else {
	    		t = Math.min(t, (m_arena.MAX_X - b.x())/vX);
	    	}
	    }
	    if (vY != 0) {
	    	if (vY < 0) {
	    		t = Math.min(t, (m_arena.MIN_Y - b.y())/vY);
	    	}
	    	else {
	    		t = Math.min(t, (m_arena.MAX_Y - b.y())/vY);
	    	}
	    }
	    if (t <= 4.0) {
	    	force = 0;
	    }
	    
	    return new double[] {dir, force};
	}
	
	/**
	 * While a precomputed path remains, the bot heads for the point one step ahead and takes the
	 * path's speed magnitude, keeping doGoto's forward or reverse sign. Otherwise it drives to
	 * m_toX/m_toY.
	 */
	private void drive() {
		double[] g;
		
		if (m_pathX != null && (m_pathT + 1) < (m_pathX.length)) {
			m_toX = m_pathX[m_pathT]; 
			m_toY = m_pathY[m_pathT];
			m_pathT++;
			
			// look forward for the heading
			int t = Math.min(m_pathT + 1, m_pathX.length - 1);					
			
			g = doGoto(m_self, m_pathX[t], m_pathY[t]);
			g[1] = Math.signum(g[1]) * Math.abs(m_pathV[m_pathT]);
		}
		else {
			g = doGoto(m_self, m_toX, m_toY);
		}
		
		if (!TARGETTING_CHALLENGE) {
			setTurnRightRadians(g[0]);
			// The distance of 100 is only a direction; setMaxVelocity is what limits the actual
			// speed.
			setAhead(g[1] == 0 ? 0 : (g[1] < 0 ? -100 : 100));			
			setMaxVelocity(Math.abs(g[1]));
		}
	}

	/**
	 * Returns a time from a closed-form root pair. x1 is used unless x2 is positive and either x1
	 * is negative or x2 is smaller.
	 */
	double linearPrediction(double myX, double myY, 
			double myVelocityX, double myVelocityY,
			double targetX, double targetY,
			double bulletVelocity)
	{
		double a = myX - targetX;
		double b = myY - targetY;
		double sx = myVelocityX; 
		double sy = myVelocityY; 
		double bsN = bulletVelocity * Math.hypot(a, b);
		double ssAs = bulletVelocity * bulletVelocity - (sx*sx + sy*sy); 
		double asbs = a*sx + b*sy;
		
		// x = (asbs +- bsN)/ssAs
		double x1 = (asbs - bsN)/ssAs; 
		double x2 = (asbs + bsN)/ssAs;
		
		double x = x1;
		if (x2 > 0) {
			if (x1 < 0 || x2 < x1) {
				x = x2;
			}
		}
		
		return x;
	}
	
	/**
	 * Steps tick by tick with the point moving linearly and returns the first tick at which a
	 * bullet from the target could have covered the distance, or the tick at which the point
	 * leaves the arena bounds. Example: a still point 300 px away with bullet speed 11 gives 28,
	 * since 27*11 = 297 < 300 < 308.
	 */
	double linearPrediction2(double myX, double myY, 
			double myVelocityX, double myVelocityY,
			double targetX, double targetY,
			double bulletVelocity)
	{
		double myPosX, myPosY;
		int x = 0;
		
		for (;;) {	
			myPosX = myX + x * myVelocityX;
			myPosY = myY + x * myVelocityY;

			if (myPosX < m_arena.MIN_X || myPosX > m_arena.MAX_X
					||
				myPosY < m_arena.MIN_Y || myPosY > m_arena.MAX_Y) {
				break;
			}
			
			double dx = targetX - myPosX; 
			double dy = targetY - myPosY;
			
			// if this is true, the bullet hits at this location
			if (dx*dx + dy*dy < (1.0*x)*x*bulletVelocity*bulletVelocity) {
				break;
			}
			
			x++;
		}							

		return x;
	}	
	
	/**
	 * Builds A's velocity from heading and speed, writes the predicted position into ret[0] and
	 * ret[1], and returns the tick count.
	 */
	double linearPrediction2(Bot A, Bot B, 
			double bulletVelocity,
			double ret[]) {
		double myVelocityX = Math.sin(A.heading()) * A.speed();
		double myVelocityY = Math.cos(A.heading()) * A.speed();
		double x = linearPrediction2(
				A.x(), A.y(), 
				myVelocityX, myVelocityY, 
				B.x(), B.y(), 
				bulletVelocity);
		
		double myPosX = A.x() + x * myVelocityX;
		double myPosY = A.y() + x * myVelocityY;		
		ret[0] = myPosX;
		ret[1] = myPosY;
		
		return x;		
	}

	/**
	 * Like linearPrediction2, but the heading turns by the last per-tick heading change each step.
	 * If the point leaves the bounds, it is clamped back onto them and the search stops there.
	 */
	double circularPrediction(double myX, double myY, 
			double myHeading,
			double myVelocity,
			double prevMyHeading,			
			double targetX, double targetY,
			double bulletVelocity,
			double ret[])	
	{
		double deltaHeading = Utils.normalRelativeAngle(myHeading - prevMyHeading);
		double myHeadingTemp = myHeading;
		int x = 0;
		double myPosX = myX;
		double myPosY = myY;
		for (;;) {	
			if (myPosX < m_arena.MIN_X || myPosX > m_arena.MAX_X
					||
				myPosY < m_arena.MIN_Y || myPosY > m_arena.MAX_Y) {
				myPosX = Math.max(m_arena.MIN_X, Math.min(myPosX, m_arena.MAX_X));
				myPosY = Math.max(m_arena.MIN_Y, Math.min(myPosY, m_arena.MAX_Y));			
				break;
			}
			
			double dx = targetX - myPosX; 
			double dy = targetY - myPosY;
			
			// if this is true, the bullet hits at this location
			if (dx*dx + dy*dy < (1.0*x)*x*bulletVelocity*bulletVelocity) {
				break;
			}
			
			myPosX += myVelocity * Math.sin(myHeadingTemp);
			myPosY += myVelocity * Math.cos(myHeadingTemp);
			myHeadingTemp += deltaHeading;
			
			x++;				
		}

		ret[0] = myPosX;
		ret[1] = myPosY;
		
		return x;
	}	

	/**
	 * Takes the turn rate from the difference between the bot's heading and its previous sample's
	 * heading.
	 */
	double circularPrediction(HistoryBot a, 
			Bot b,
			double bulletVelocity,
			double ret[])	
	{
		return circularPrediction(
				a.x(), a.y(), 
				a.heading(), 
				a.speed(), 
				a.past().heading(),
				b.x(),b.y(),
				bulletVelocity,
				ret);
	}	
	
	/**
	 * Returns the smallest per-axis gap to the MIN/MAX bounds on the sides the bot is moving
	 * towards, not a distance along the ray. With zero speed, both components are 0, so all four
	 * sides count.
	 */
	double edgeDistAhead(Bot b) {
		double ux = Math.sin(b.heading()) * Math.signum(b.speed());
		double uy = Math.cos(b.heading()) * Math.signum(b.speed());
		double d = Double.POSITIVE_INFINITY;
		
		if (ux <= 0) {
			d = Math.min(d, b.x() - m_arena.MIN_X);
		}
		if (ux >= 0) {
			d = Math.min(d, m_arena.MAX_X - b.x());
		}
		if (uy <= 0) {
			d = Math.min(d, b.y() - m_arena.MIN_Y);
		}
		if (uy >= 0) {
			d = Math.min(d, m_arena.MAX_Y - b.y());
		}
		
		return d;
	}

	/**
	 * Returns the length of the ray along the direction of travel to the outer arena edges (0 to
	 * WIDTH and 0 to HEIGHT); a bot standing still counts as moving forwards. Example: from
	 * (100,100) heading 45 degrees on an 800x600 arena: min(700/0.707, 500/0.707), which is about
	 * 707.
	 */
	double distAhead(Bot b) {		
		double s = Math.signum(b.speed());
		if (s == 0.0) {
			s = 1;
		}			
        double ux = Math.sin(b.heading()) * s;
        double uy = Math.cos(b.heading()) * s;		
		double d = Double.POSITIVE_INFINITY;

		if (ux < 0.0) {
			d = Math.min(d, b.x() / (-ux));
		}
		if (ux > 0.0) {
			d = Math.min(d, (m_arena.WIDTH - b.x()) / ux);
		}
		if (uy < 0.0) {
			d = Math.min(d, b.y() / (-uy));
		}
		if (uy > 0.0) {
			d = Math.min(d, (m_arena.HEIGHT - b.y()) / uy);
		}
		
		return d;
	}
	
	/**
	 * Builds the seven-value feature vector that guns and segmenters use: absolute lateral speed,
	 * distance, change in absolute speed since the last sample, linear distance ahead, the
	 * past-speed index below, advancing speed, and signed wall distance. absBearing points from
	 * target to b.
	 */
	static double[] calcGfData(Arena arena, HistoryBot b, Bot target) {
		double d = Math.hypot(b.x() - target.x(), b.y() - target.y());
	    double absBearing = Math.atan2(b.x() - target.x(), b.y() - target.y());
        double relHeading = b.heading() - absBearing;
        if (b.speed() < 0) {
        	relHeading += Math.PI;
        }
        
        double sin = Math.sin(relHeading);
        double lateralV = b.speed() * sin;
       	
       	// Positive when b moves away from target along the line between them.
       	double advanceV = b.speed() * Math.cos(b.heading() - absBearing);
       		
		// acceleration
		double a = Math.abs(b.speed()) - Math.abs(b.past().speed());
		
	    double edgeX = arena.closestEdgeX(b.x());
	    double edgeY = arena.closestEdgeY(b.y());
	    
	    double wallDist = arena.cornerDistManhattan(b.x(), b.y());
	    
	    // Example: a cornerDistManhattan value of 80 becomes max(1, -20) = 1. The sign is flipped
	    // below when travel heads away from the nearest edges.
	    wallDist = Math.max(1, wallDist - 100); 
	    
	    // direction of travel
	    double travelHeading = b.heading();
	    if (b.speed() < 0) {
	       travelHeading += Math.PI;
	    }
	    // negative when moving away from the closest edges
	    double dot = (edgeX - b.x()) * Math.sin(travelHeading) + (edgeY - b.y()) * Math.cos(travelHeading);
	    if (dot < 0) {
	       wallDist = -wallDist;
	    }
	    
	    double distAhead = arena.linearDistAhead(b);
	    
	    // ticks since the most recent run of acceleration
	    double lastAbsSpeed = Math.abs(b.speed());	    
	    boolean init = false;
	    // Scans backwards from the newest sample and stops at the first index where the newer
	    // absolute speed is below the older one. It keeps extending while that holds and keeps
	    // N_PAST if it never holds. Example: speeds 4, 6, 8, 8 give 2.
	    int mostRecentAccel = HistoryBot.N_PAST;
	    for (int i = 1; i < HistoryBot.N_PAST; i++) {
	    	double absSpeed = Math.abs(b.past(i).speed());
	    			    	
	    	if (!init) {
	    		if (lastAbsSpeed < absSpeed) {
	    			mostRecentAccel = i;
	    			init = true;
	    		}
	    	}
	    	else {
	    		if (lastAbsSpeed < absSpeed) {
	    			mostRecentAccel = i;
	    		} else {
	    			break;
	    		}
	    	}
	    	
	    	lastAbsSpeed = absSpeed;
	    }
	    
	    
		double absLatV = Math.abs(lateralV);		
		
		return new double[] {
			absLatV, d, a, distAhead, mostRecentAccel,
			advanceV, wallDist
		};
	}
	
	double[] calcGfData(HistoryBot b, Bot target) {
		return calcGfData(m_arena, b, target);		
	}
	
	/**
	 * Targets the nearest known opponent. Power is 3 within 100 px; otherwise it is a quarter of
	 * the opponent's energy, capped at 2.5. Example: opponent energy 80 at 300 px gives 2.5, and
	 * our energy 30 then caps it at 30/20 = 1.5.
	 */
	private void targetOpponent() {
		double min = 10000000000.0;
		OppBot best = null;
		for (OppBot bot : m_bots.values()) {						
			double d = Math.hypot(bot.x() - m_x, bot.y() - m_y);
			if (min > d) {
				min = d;
				best = bot;
			}
		}
			
		m_targetOpp = best;
		if (best == null) {
			return;
		}
		
		double desiredPower = 3.0;		
		if (min > 100.0) {
			desiredPower = best.scan().getEnergy() / 4.0;
			desiredPower = Math.min(2.5, desiredPower);
		}
		
		double firePower = Math.max(0.1, Math.min(desiredPower, getEnergy()/20.0));
		if (TARGETTING_CHALLENGE) {
			firePower = Math.min(Rules.MAX_BULLET_POWER, getEnergy());
		}
		
		
		double shotSpeed = Rules.getBulletSpeed(firePower);
		
		// Firing needs a cool gun and energy. Outside the targeting challenge, energy must be
		// above 1, or above 0.1 at close range.
		boolean canFire = 
			!MOVEMENT_CHALLENGE &&  
			(getGunHeat() == 0) &&
			getEnergy() > 0 &&
			(
			 (TARGETTING_CHALLENGE) || 			 		
			 (getEnergy() > 1.0) || (getEnergy() > 0.1 && min < 100.0));
		
		GuessFactorWave w = null;		
		double aim = Math.atan2(best.x() - m_x, best.y() - m_y);
		// An opponent with no energy is aimed at directly; otherwise every gun gives a guess
		// factor, and the gun with the highest m_myGfStats score sets the offset.
		if (best.scan().getEnergy() > 0.0) {

			
			double maxEscapeAngle = GuessFactor.calcAngle(true, m_self, shotSpeed, best);
			double minEscapeAngle = GuessFactor.calcAngle(false, m_self, shotSpeed, best);

			// Half a robot width (18 px) as a share of the escape-angle span. Example: at 400 px,
			// atan(18/400) is about 0.045 rad; with a span of 0.8 rad, bulletSize is about 0.056.
			double bulletSize = Math.atan(18.0/min)/Math.abs(maxEscapeAngle - minEscapeAngle);
			
			CircularGfTest gfTest = new CircularGfTest(
					m_self, best, m_arena, maxEscapeAngle, minEscapeAngle);

			double data[] = calcGfData(best, m_self); 
			
			double guessFactor[] = new double[best.m_myGf.length];
			
			int bestGunIdx = 0;
			// Ties keep the lower index, so gun 0 steers until another gun scores strictly more.
			for (int i = 0; i < best.m_myGf.length; i++) {
				guessFactor[i] = best.m_myGf[i].best(data, bulletSize, gfTest);
				if (best.m_myGfStats[bestGunIdx] < best.m_myGfStats[i]) {
					bestGunIdx = i;
				}
			}
			
			if (canFire) {
				w = new GuessFactorWave(
						m_self,
						shotSpeed,
						best,
						data,
						best.m_myGf,					
						guessFactor,
						best.m_myGfStats);
			}
			
			// The gun with the best score in m_myGfStats steers; every gun's guess is stored in the
			// wave for scoring.
			double bestGf = guessFactor[bestGunIdx];
			
			writeData(data, bestGf);
			
			double angle = GuessFactor.gfToAngle(bestGf, 
					maxEscapeAngle, minEscapeAngle);
			
			aim += angle;				
		}
		
		// The aim point lies at the target's distance along the chosen angle; the gun turn is
		// measured from the current gun heading.
		m_fireAtX = m_x + min * Math.sin(aim);
		m_fireAtY = m_y + min * Math.cos(aim);
				
		double r = Utils.normalRelativeAngle(
			Math.atan2(m_fireAtX - m_x, m_fireAtY - m_y) - getGunHeadingRadians());
							
		setTurnGunRightRadians(r);			

		if (canFire)
		{
			setFire(firePower);
			m_waitFireTicks = 0;
			
			if (w != null) {
				m_waves.add(w);
			}
		}
	}

	private void fireVirtualBullets(double firePower) {
	}
	
	/**
	 * Spins while fewer opponents are known than getOthers reports. Otherwise it tracks the
	 * opponent with the oldest scan, and spins again if that scan is more than 10 ticks old.
	 */
	private void radarControl() {
		if (m_oppCount != getOthers()) {
			setTurnRadarRight(Double.POSITIVE_INFINITY);
			return;
		}
		
		// Starting at now+1 makes any bot with a real scan time qualify, so oldest is null only
		// with an empty map.
		long t = getTime() + 1;
		OppBot oldest = null; 
		for (OppBot bot : m_bots.values()) {
			if (t > bot.scan().getTime()) {
				t = bot.scan().getTime();
				oldest = bot;
			}
		}
		
		if (oldest != null) {
			if ((t + 10) < getTime()) {
				System.out.println("Lost radar lock !!!!");
				setTurnRadarRight(Double.POSITIVE_INFINITY);
			} else {
				double r = Utils.normalRelativeAngle(
					Math.atan2(oldest.x() - m_x, oldest.y() - m_y) - getRadarHeadingRadians());				
				// Overshoots by half the maximum radar turn in the turn direction, so the beam
				// sweeps past the target instead of stopping on its edge.
				r += (r < 0 ? -1 : 1) * Rules.RADAR_TURN_RATE_RADIANS/2.0;				
				setTurnRadarRightRadians(r);
			}						
		}
		else {
			if (getOthers() > 0) {
				// this should not happen 
				System.out.println("No oldest!!!! -- starting radar.");
				setTurnRadarRight(Double.POSITIVE_INFINITY);
			}
		}
	}
	
	private void cleanupDeadOpponents(long time) {
	}
	
	/**
	 * Clamps into 0..m_gridW-1. Example: x = 10 with origin 25 gives floor(-0.6) = -1, which
	 * becomes 0.
	 */
	private int calcGridX(double x) {
		int w = (int)Math.floor((x - m_gridX)/m_gridStep);
		if (w < 0) {
			w = 0;
		}
		else if (w >= m_gridW) {
			w = m_gridW - 1;
		}
		return w;
	}
	
	private int calcGridY(double y) {
		int h = (int)Math.floor((y - m_gridY)/m_gridStep);
		if (h < 0) {
			h = 0;
		}
		else if (h >= m_gridH) {
			h = m_gridH - 1;
		}			
		return h;
	}

	private double gridToRealX(int gridX) {
		// Returns the cell centre: cell 0 with origin 25 is at 37.5.
		return m_gridX + (gridX + 0.5)*m_gridStep;
	}

	private double gridToRealY(int gridY) {
		return m_gridY + (gridY + 0.5)*m_gridStep;
	}
	
	/**
	 * Rebuilds m_grid from scratch each call, so stale opponent marks never persist.
	 */
	private void updateGrid() {						
		 // init grid

		for (int i = 0; i < m_gridSize; i++) {
			m_grid[i] = 0;
		}				
		for (OppBot bot : m_bots.values()) {							
			int w = calcGridX(bot.x());
			int h = calcGridY(bot.y());			
			m_grid[w + h*m_gridW] = 1;
		}
		if (m_oppCount == 0) {
			// no opponents known: use the centre cell as the reference
			int w = m_gridW/2;
			int h = m_gridH/2;
			m_grid[w + h*m_gridW] = 1;
		}			
		
		// distance field
		int iter = 3;
		// Each pass gives unset neighbours of cells equal to d the value d+2 (orthogonal) or d+3
		// (diagonal); for example, around an opponent cell of 1, the neighbours get 3 and 4. iter
		// resets whenever a cell is set, so the field stops only after three consecutive d values
		// assign nothing.
		int d = 1;
		while (iter-- > 0) {
			for (int i = 0; i < m_gridSize; i++) {
				if (m_grid[i] == d) {
					int a = i % m_gridW;
					int b = i / m_gridW;
					for (int j = 0; j < 8; j++) {
						int x = a + m_dx[j];
						int y = b + m_dy[j];												
						if (x < 0 || x >= m_gridW || 
							y < 0 || y >= m_gridH) {
							continue;
						}
						int k = x + y*m_gridW;
						if (m_grid[k] == 0) {
							m_grid[k] = d + 2 + (j & 1);
							iter = 3;
						}
					}
				}
			}
			d++;
		}
		
		// avoid the cells within two squares of each opponent
		for (OppBot bot : m_bots.values()) {							
			int w = calcGridX(bot.x());
			int h = calcGridY(bot.y());
			
			for (int i = -2; i <= 2; i++) {
				for (int j = -2; j <= 2; j++) {
					int x = w + i;
					int y = h + j;
					
					if (x < 0 || x >= m_gridW || 
						y < 0 || y >= m_gridH) {
						continue;
					}
					
					m_grid[x + y * m_gridW] = -999999;						
				}
			}
		}			
	}
	
	/**
	 * Simulates b following doGoto towards the point for gridPath.length steps, recording the cell
	 * index and position after each step. Index 0 holds the start.
	 */
	private void calcGridPath(Bot b, 
			double toX, double toY, 
			int gridPath[], 
			double px[], double py[]) {				
		SimBot sim = new SimBot(b);
		gridPath[0] = calcGridX(sim.x()) + calcGridY(sim.y()) * m_gridW;
		px[0] = sim.x();
		py[0] = sim.y();				
		for (int i = 1; i < gridPath.length; i++) {
			double gr[] = doGoto(sim, toX, toY);
			sim.next(sim.heading() + gr[0], gr[1]);
			gridPath[i] = calcGridX(sim.x()) + calcGridY(sim.y()) * m_gridW;
			px[i] = sim.x();
			py[i] = sim.y();
		}		
	}

	/**
	 * Tries nearby cells as destinations, simulates a 25-step approach to each, and keeps the one
	 * whose path has the highest summed cell value minus wave-hit penalties.
	 */
	private void updateDestination() {
		if (TARGETTING_CHALLENGE) {
			return;
		}
		
		updateGrid();
		
		// current grid cell
		int myGridX = calcGridX(m_x);
		int myGridY = calcGridY(m_y);
		
		int myGridPt = myGridX + myGridY*m_gridW;
		
		int bestGValue = -999999999;
		int tempGPath[] = new int[25];
		int bestGPathNext = myGridPt;
		int tempGPathValue[] = new int[25];		
		double pathX[] = new double[25];
		double pathY[] = new double[25];
		
		long a = System.nanoTime();
		
		// Offsets are even, and only Manhattan lengths 0, 4, 8 and 12 are kept: for example (4,0),
		// (2,2), (6,6) and staying put; (8,8) and (2,0) are skipped.
		for (int dx = -8; dx <= 8; dx+=2) {
			for (int dy = -8; dy <= 8; dy+=2) {
				int dist = Math.abs(dx) + Math.abs(dy);
				if (dist != 0 && dist != 4 && 
					dist != 8 && dist != 12) {
					continue;
				}
				
				int nx = myGridX + dx;
				int ny = myGridY + dy;
								
				if (nx < 0 || nx >= m_gridW) continue;
				if (ny < 0 || ny >= m_gridH) continue;

				// add symmetrical constraints
				int nx1 = m_gridW - 1 - nx;
				int ny1 = m_gridH - 1 - ny;

				// Rejects cells within Manhattan distance 4 of any grid corner.
				if ((nx		+ ny) < 4) continue;
				if ((nx		+ ny1) < 4) continue;
				if ((nx1	+ ny) < 4) continue;
				if ((nx1 + ny1) < 4) continue;
								
				// simulate the path towards this cell
				calcGridPath(m_self, gridToRealX(nx), gridToRealY(ny), tempGPath, pathX, pathY);
								
				int gValue = 0;
				for (int i = 0; i < tempGPath.length; i++) {
					double p = m_grid[tempGPath[i]];
					
					// penalty for the expected hits of the enemy waves
					for (CrowdTargettingWave ctw : m_ctWaves) {
						// Each wave's expected hit at step i, with a 25 px radius, costs 10000 per
						// unit, so a likely hit outweighs the distance-field values.
						p -= 10000.0 * ctw.calcHit(pathX[i], pathY[i], 25.0, i);						
					}
					
					
					tempGPathValue[i] = (int)p;
					gValue += p;					
				}
				
				// Swapping arrays instead of copying reuses the previous best as scratch for the
				// next candidate. The first allocation ensures the scratch is never null after the
				// swap.
				if (bestGValue < gValue) {
					if (m_gridPath == null) {
						m_gridPath = new int[tempGPath.length];
						m_gridPathValue = new int[tempGPath.length];
					}
					int []gPathTemp = m_gridPath;
					m_gridPath = tempGPath;
					tempGPath = gPathTemp;
					
					int []gPathValueTemp = m_gridPathValue;
					m_gridPathValue = tempGPathValue;
					tempGPathValue = gPathValueTemp;
					
					bestGValue = gValue;
					bestGPathNext = (nx + ny*m_gridW);
				}
			}
		}
		long b = System.nanoTime();
		
		System.out.printf("Path selection: %g seconds\n", (b - a) * 1E-9);
		
		// The destination is the chosen cell's centre, not a point along its simulated path.
		m_toX = gridToRealX(bestGPathNext % m_gridW);
		m_toY = gridToRealY(bestGPathNext / m_gridW);
	}

	/**
	 * Builds a one-dimensional track of 401 points around the current position, prices each point
	 * and step by wave hits, and searches speed sequences with Robocode's acceleration limits for
	 * the cheapest 25-step path. It stores that path for drive.
	 */
	private void updateDestinationChar() {
		if (TARGETTING_CHALLENGE) {
			return;
		}
		
		updateGrid();		
		 // compute reachability tree
		
		double fpx[] = new double[25];
		double fpy[] = new double[25];
		
		double px[] = new double[401];
		double py[] = new double[401];
		
		// targetting location
		double targetX = m_arena.WIDTH/2, targetY = m_arena.HEIGHT/2;		
		
		if (m_targetOpp != null) {
			targetX = m_targetOpp.x();
			targetY = m_targetOpp.y();
		}		
		
		double angle = Math.atan2(targetX - m_x, targetY - m_y); 
		
		for (int d = -1; d <= 1; d += 2) {
		double x = 0, y = 0;
		int count = 0, count2 = 0;
		
		// maximum arc
		
		double maxArc = Math.min(150, m_arena.edgeDist(m_x, m_y)-25);
		
		double myX = m_x, myY = m_y;
		
		// Index 200 is the current position. Each direction adds 200 points, 1 px apart, heading
		// sideways to the target at the first offset from 95 down to 15 degrees whose point maxArc
		// ahead lies on the grid away from the corners. If none qualifies, the 15-degree direction
		// is kept.
		for (int i = 0; i <= 200; i++) {
			double dx = 0.0, dy = 0.0;
			double ux = 0.0, uy = 0.0;
			int gx, gy;

			px[200 + d*i] = myX;
			py[200 + d*i] = myY;
			
			for (int angleDelta = 95*d; angleDelta != 5; angleDelta -= 10*d) {
				double tryAngle = angle + Math.toRadians(angleDelta);

				dx = Math.sin(tryAngle);
				dy = Math.cos(tryAngle);
				ux = myX + maxArc * dx;
				uy = myY + maxArc * dy;
				
				// check if within the grid
				gx = (int)Math.floor((ux - m_gridX)/m_gridStep);
				gy = (int)Math.floor((uy - m_gridY)/m_gridStep);
				if (gx < 0 || gx >= m_gridW) continue;
				if (gy < 0 || gy >= m_gridH) continue;

				// add symmetrical constraints
				int nx1 = m_gridW - 1 - gx;
				int ny1 = m_gridH - 1 - gy;

				if ((gx		+ gy) < 4) continue;
				if ((gx		+ ny1) < 4) continue;
				if ((nx1	+ gy) < 4) continue;
				if ((nx1 + ny1) < 4) continue;
				
				break;
			}
			
			myX += dx;
			myY += dy;

			myX = m_arena.clipX(myX, 40);
			myY = m_arena.clipY(myY, 40);
		}
		}
		
		m_px = px;
		m_py = py;
				
		// Indexed by previous speed + 8, they give the allowed speed change: -8 gives [0,2],
		// -7..-1 give [-1,2], 0 gives [-1,1], 1..7 give [-2,1], and 8 gives [-2,0].
		int stepLow[] = new int[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -2, -2, -2, -2, -2, -2, -2, -2};
		int stepHigh[] = new int[] {2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0};

		
		// per time step: one row of positions for every speed
		char shotCost[][] = new char[25][(200*2+1) * (9*2)]; 

		Debug.printf("mid pos %d, n pos %d, n_spd %d\n", 
				200, 200*2+1, 2*9);

		long after = System.nanoTime();
		
		// Slot 0 of each row holds the per-position cost shifted left by 3. A position is priced
		// only from step ceil(|x-200|/8), since at speed 8 it cannot be reached earlier; for
		// example, x = 217 starts at step 3.
		for (int x = 0; x < 200*2+1; x++) {
			int stepLow2 = (Math.abs(x - 200) +7)/8;
			int stepHigh2 = 25;
			
			for (int s = stepLow2; s < stepHigh2; s++) {
				double sum = 0;
				for (CrowdTargettingWave ctw : m_ctWaves) {
					sum += ctw.calcHit(px[x], py[x], 25.0, s);								
				}
				shotCost[s][x] = (char)(((int)sum) << 3); 
			}
		}

		long afterGenTab = System.nanoTime();
		
		Debug.printf("Gen cost table: %g seconds\n", 
				(afterGenTab - after) * 1E-9);

		// find the initial state
		int initSpeed = (int)Math.round(m_speed);
		int initPos = 200;
		double angleDelta = Utils.normalRelativeAngle(angle - m_heading);
		// The initial speed sign is flipped when the target lies to the right of our heading,
		// matching it to the track's direction. The state index is (speed+9)*401 + position.
		if (angleDelta > 0) {
			initSpeed = -initSpeed; 
		}
		initPos += (9 + initSpeed) * (200*2+1);
		// A nonzero value marks a reached state. Higher values mean less accumulated cost; the low
		// 3 bits are left clear.
		shotCost[0][initPos] = (char)(0xFFF8 - shotCost[0][200]);
		
		Debug.printf("init spd %d, init pos %d\n", initSpeed, initPos);
		
		long beforeSearch = System.nanoTime();
		
		// For each step, every reached state within i*8 of the centre tries each allowed speed
		// change. The new position moves by the new speed, and the better value survives.
		for (int i = 0; i < 24; i++) {
			int reach = i * 8;
			
			char curRow[] = shotCost[i];
			char nextRow[] = shotCost[i+1];
			
			for (int lastAccel = -8; lastAccel <= 8; lastAccel++) {
				int prevSpd = lastAccel + 9;					
				int low = stepLow[8 + lastAccel];
				int high = stepHigh[8 + lastAccel]; 
				
				int lowValidPos = 200 + reach;
				int highValidPos = 200 - reach;
				
				for (int prevPos = highValidPos; prevPos <= lowValidPos; prevPos++) {
					
					int speed = curRow[prevSpd * (200*2+1) + prevPos];
					
					if (speed == 0) continue;
					
					for (int accel = low; accel <= high; accel++) {
						// Example: speed 3 at position 205 with change +1 lands in slot 4+9 at
						// position 209.
						int nextPos = (prevSpd + accel) * (200*2+1) + prevPos + lastAccel + accel;						
						int newSpeed = speed - nextRow[prevPos];						
						if (nextRow[nextPos] < newSpeed) {
							// low 3 bits keep the acceleration used to get here
							nextRow[nextPos] = (char)((newSpeed & ~7) | (4+accel));
						}
					}					
				}				
			}			
		}
			
		long afterSearch = System.nanoTime();
		
		Debug.printf("Search: %g seconds\n", 
				(afterSearch - beforeSearch) * 1E-9);

		// pick the largest entry
		int maxPos = -1;
		// Picks the final state with the highest value (smallest 0x1FFF minus value); zero entries
		// were never reached.
		int maxSpeed = Integer.MAX_VALUE;
		
		for (int lastAccel = -8; lastAccel <= 8; lastAccel++) {
			for (int pos = 0; pos < 200*2+1; pos++) {
				int prevSpd = lastAccel + 9;
				int idx = prevSpd * (200*2+1) + pos;
				char speedx = shotCost[24][idx];
				int speed = (0x1FFF - (speedx >>> 3));
				if (speedx == 0) continue; 
				if (maxSpeed > speed) {
					maxSpeed = speed;
					maxPos = idx;
				}				
			}
		}
		
		int accelSeq[] = new int[25];
				
		// Walks back from step 24, reading the stored change (low bits minus 4). It undoes the
		// position move and the speed change to record the speed used at every step.
		int pos = (maxPos % (200*2+1));
		int prevSpd = (maxPos / (200*2+1)) - 9;
		for (int i = 24; i > 0; i--) {
			accelSeq[i] = prevSpd;
			
			// find the previous step
			int pspeedx = (shotCost[i][maxPos] & 7);
			int nextSpd = pspeedx - 4;
			
			pos -= prevSpd;
			prevSpd -= nextSpd;
			
			maxPos = (prevSpd + 9) * (200*2+1) + pos;
		}
		accelSeq[0] = prevSpd;
		
		// Replays the speeds forwards over the track to turn positions into coordinates.
		for (int i = 0; i < 25; i++) {
			fpx[i] = px[pos];
			fpy[i] = py[pos];
			
			pos += accelSeq[i];			
		}									
		
		m_pathT = 0;
		m_pathX = fpx;
		m_pathY = fpy;
		m_pathV = accelSeq;
		
		m_toX = m_x;
		m_toY = m_y;
	}
	
	public void onHitWall(HitWallEvent e) {
		Debug.println("hit wall!!");
	}

	/**
	 * Registers new opponents and forces a replan. An energy drop between scans in the
	 * bullet-power range is treated as a shot and becomes a crowd-targetting wave.
	 */
	public void onScannedRobot(ScannedRobotEvent event) {
		updateMyPosition();
		cleanupDeadOpponents(event.getTime());

		OppBot bot = m_bots.get(event.getName());
		if (bot == null) {
			bot = new OppBot(event, m_self);
			m_bots.put(event.getName(), bot);
			m_oppCount++;
			m_updateDestCount = 0;
		}

		double alphaX = m_x + event.getDistance()*Math.sin(m_heading + event.getBearingRadians());
		double alphaY = m_y + event.getDistance()*Math.cos(m_heading + event.getBearingRadians());
		
		// an energy drop in the firing range means the opponent fired
		double de = bot.scan().getEnergy() - event.getEnergy();
		// de must be taken before update, which replaces the scan it compares against.
		bot.update(event, m_self);
		
		// Example: energy going from 100 to 97.9 gives power 2.1 and bullet speed 20 - 3*2.1 =
		// 13.7.
		if (de >= 0.0999 && de <= 3.0) {						
			double bulletVelocity = Rules.getBulletSpeed(de);											
			
			// Starts from the opponent's and our previous states, since the energy drop shows up
			// one scan after the shot.
			PredState initialState = new PredState(m_arena, bot.past(), bulletVelocity, m_oldSelf);
			
			CrowdTargettingWave ctw = new CrowdTargettingWave(bot, initialState, m_crowd);
			m_ctWaves.add(ctw);
			m_updateDestCount = 0;			
		}		
	}
	
	public void onHitRobot(HitRobotEvent event) {
	}

	/**
	 * Finds this opponent's shots and waves whose front is within 20 px of our position (allowing
	 * 20 px for the robot's half-width), then updates shot-type stats, the opponent's guess-factor
	 * guns and the crowd predictors.
	 */
	public void onHitByBullet(HitByBulletEvent event) {
		Bullet b = event.getBullet();
					
		OppBot bot = m_bots.get(event.getName());			
		Map<Integer, Double> shotTypes = new HashMap<Integer, Double>(); 
					
		for (Shot s : m_oppFire) {
			if (s.getOpp() == bot) {
				if (Math.abs(Math.hypot(s.getInitialX() - m_x, s.getInitialY() - m_y) - 
						20 - s.getDist()) < 20.0) {
					// hit
					double dx = b.getX() - s.futureX(0); 
					double dy = b.getY() - s.futureY(0);

					// Scores 1 if the bullet landed within 50 px of the shot's position; shotTypes
					// keeps the best score per type, starting from -1 so a 0 is still recorded.
					double val = dx*dx + dy*dy < 50.0*50.0 ? 1 : 0;
										
					double prev = -1;
					if (shotTypes.get(s.getType()) != null) {
						prev = shotTypes.get(s.getType());							
					}
					if (prev < val) {
						shotTypes.put(s.getType(), val);
					} 
				}
			}
		}
					
		for (int key : shotTypes.keySet()) {
			double val = shotTypes.get(key);
			bot.m_si.incShotType(key, val);
		}
		
		for (GuessFactorWave wave : m_waves) {
			if (wave.gun() == bot) {
				if (Math.abs(Math.hypot(wave.gunInitX() - m_x, wave.gunInitY() - m_y) -
						20 - wave.shotDist()) < 20.0) {
					double gfHit = wave.calcGuessFactor(b.getX(), b.getY());
					
					GfBase []gfs = wave.getGf();
					for (int j = 0; j < gfs.length; j++) {
						gfs[j].learn(wave.getGfData(), gfHit);
					}
				}
			}
		}
		
		
		boolean hitOk = false;
		// Matching waves learn a hit at the bullet's position. Afterwards, every wave is
		// reinitialised with the updated crowd and the path is replanned.
		for (CrowdTargettingWave w : m_ctWaves) {
			if (w.liveGun() == bot) {
				if (Math.abs(Math.hypot(w.gunInitX() - m_x, w.gunInitY() - m_y) -
						20 - w.shotDist()) < 20.0) {
					Debug.printf("onHitByBullet() ct learn\n");
					PredState initialState = new PredState(m_arena, bot, w.shotSpeed(), m_self, b);
					w.learn(m_crowd, initialState, true);
					hitOk = true;
				}
			}
		}
		
		if (hitOk) {							
			for (CrowdTargettingWave w : m_ctWaves) {							
				w.reinitialise(m_crowd);
			}
			m_updateDestCount = 0;
		}
	}

	/**
	 * Treats a bullet collision as a hit for the opponent wave whose front is within 20 px of the
	 * collision point, then removes that wave.
	 */
	public void onBulletHitBullet(BulletHitBulletEvent event) {
		Bullet b = event.getHitBullet();
		
		Debug.printf("bullet hit bullet: x %g, y %g, power %g\n", 
				b.getX(), b.getY(), b.getPower());
		
		OppBot bot = m_bots.get(b.getName());

		boolean hitOk = false;
		
		// Removing through the iterator avoids a ConcurrentModificationException during the loop.
		for (Iterator<CrowdTargettingWave> iterator = m_ctWaves.iterator(); iterator.hasNext(); ) {
			CrowdTargettingWave w = iterator.next();				
			
			if (w.liveGun() == bot) {
				if (Math.abs(Math.hypot(w.gunInitX() - b.getX(), w.gunInitY() - b.getY()) -
						w.shotDist()) < 20.0) {
					Debug.printf("ct learn\n");
					PredState initialState = new PredState(m_arena, bot, w.shotSpeed(), m_self, b);
					w.learn(m_crowd, initialState, true);
					// remove the wave
					iterator.remove();
					hitOk = true;
				}
			}				
		}
		
		if (hitOk) {							
			for (CrowdTargettingWave w : m_ctWaves) {							
				w.reinitialise(m_crowd);
			}
			m_updateDestCount = 0;
		}			
	}

	/**
	 * Unknown names are ignored, so m_oppCount drops only for bots actually held in m_bots.
	 */
	public void onRobotDeath(RobotDeathEvent event) {
		OppBot bot = m_bots.get(event.getName());
		if (bot == null) {
			return;
		}
				
		m_oppCount--;
		m_bots.remove(event.getName());			
	}

	/**
	 * Draws one bar per bin, scaled so the largest value spans h, plus a magenta bar whose length
	 * is w times the predictor weight.
	 */
	private void drawPrediction(Graphics2D g, 
			Prediction prediction, WeightBase weights,
			int x, int y, int w, int h, boolean underlying) {
		double dx = (double)w/Prediction.SIZE;
		double mx = prediction.maxValue();
		double dy = h/mx;
		
		g.setColor(Color.green);
		g.drawString(String.format("%1.1f", mx), x, y + h - 10);

		g.setColor(underlying ? Color.white : Color.orange);
		for (int i = 0; i < Prediction.SIZE; i++) {
			int gfy = (int)(prediction.get(i)*dy);
			int px = x + (int)(i*dx);
			int py = y;
			g.drawLine(px, py, px, y + gfy);
		}			
		
		if (weights != null) {
			g.setColor(Color.magenta);
			g.drawLine(x, y - 3, x + (int)(w * weights.getWeight()), y - 3);
		}
	}
	
	public void onPaint(Graphics2D g) {
		g.setColor(Color.white);
		for (OppBot bot : m_bots.values()) {
			int w = (int) getWidth();
			int h = (int) getHeight();
			int x = (int) bot.x() - w/2;
			int y = (int) bot.y() - h/2;
			g.drawRect(x, y, w, h);
		}
		
		g.setColor(Color.cyan);
		g.drawRect((int)m_toX - 18, (int)m_toY - 18, 36, 36);
		
		if (m_targetOpp != null && !m_targetOpp.isDead()) {
			g.setColor(Color.red);
			g.fillRect((int)m_targetOpp.x() - 5, (int)m_targetOpp.y() - 5, 10, 10);
		}		
		// m_fireAtX stays 0 until targetOpponent first aims, so nothing is drawn before then.
		if (m_fireAtX > 0) {
			g.setColor(Color.yellow);
			g.fillRect((int)m_fireAtX - 4, (int)m_fireAtY - 4, 8, 8);
		}
		
		// grid path
		if (m_gridPath != null) {
			// Repeated cells in a row are merged into one square, coloured by the worst step score
			// in the run: red below -1000, orange below 0, blue otherwise.
			int state = -1;
			int j = 0;
			int valueSum = 0;
			
			for (int i = 0; i < m_gridPath.length; i++) {				
				if (state != m_gridPath[i]) {
					if (state >= 0) {
						double a = gridToRealX(state % m_gridW);
						double b = gridToRealY(state / m_gridW);
						
						int d = 3;
						g.setColor(Color.blue);
						if (j == 1) 
							g.setColor(Color.orange);
						else if (j == 2) 
							g.setColor(Color.red);							
						g.fillRect((int)a - d, (int)b - d, d + d, d + d);
					}
					state = m_gridPath[i];
					j = 0;
				}

				valueSum += m_gridPathValue[i];
				if (m_gridPathValue[i] < -1000) 
					j = Math.max(j, 2);
				else if (m_gridPathValue[i] < 0) 
					j = Math.max(j, 1);
			}
			// Draws the last run, which the loop leaves pending.
			if (state >= 0) {
				double a = gridToRealX(state % m_gridW);
				double b = gridToRealY(state / m_gridW);
				
				int d = 3;
				g.setColor(Color.blue);
				if (j == 1) 
					g.setColor(Color.orange);
				else if (j == 2) 
					g.setColor(Color.red);							
				g.fillRect((int)a - d, (int)b - d, d + d, d + d);
			}				
			
			g.setColor(Color.white);
			g.drawString(String.format("path %d", valueSum), 10, 5);
		}
		
		
		//  grid cells
		g.setColor(Color.gray);
		for (int i = 0; i < m_gridSize; i++) {
			double a = gridToRealX(i % m_gridW);
			double b = gridToRealY(i / m_gridW);
			g.drawString(String.valueOf(m_grid[i]), (int)a, (int)b);
		}
		
		if (m_px != null) {
			g.setColor(Color.magenta);
			for (int i = 0; i < m_px.length; i++) {
				g.drawRect((int)m_px[i] - 1, (int)m_py[i] - 1, 1, 1);
			}
		}

		if (m_pathX != null) {
			g.setColor(Color.yellow);
			for (int i = 0; i < m_pathX.length; i++) {
				g.drawOval((int)m_pathX[i] - 1, (int)m_pathY[i] - 1, 3, 3);
			}
		}
		
		g.setColor(Color.white);
		for (OppBot bot : m_bots.values()) {
			int w = (int) getWidth();
			int h = (int) getHeight();
			int x = (int) bot.x() - w/2;
			int y = (int) bot.y() - h/2;
			
			// Prints each opponent's feature vector beside it, computed with us as the shooter.
			double d[] = calcGfData(bot, m_self);
			for (int i = 0; i < d.length; i++) {
				g.drawString(String.format("%g", d[i]), x + w + 5, y + i * 10);
			}
		}
		
		// draw shots from the opponent
		g.setColor(Color.orange);
		for (Shot s : m_oppFire) {
			if (s.getOpp().m_si.getBestShotType() == s.getType()) { 
				g.setColor(Color.getHSBColor(1.0f - (float)s.getWeight(), 1.0f, 1.0f));
			}
			else {
				g.setColor(new Color(0.75f, 0.75f, 0.75f));			
			}
			
			String label = String.valueOf(s.getType());
			// Draws the type label 10 px behind the shot along its velocity.
			int px = (int)(s.m_x - 10*s.m_vx/s.m_speed); 
			int py = (int)(s.m_y - 10*s.m_vy/s.m_speed);
			int w = g.getFontMetrics().stringWidth(label);
			int h = g.getFontMetrics().getAscent(); 
			
			g.drawString(label, px - w/2, py - h/2);
			
			g.drawRect((int)s.m_x - 3, (int)s.m_y - 3, 6, 6);
		}
		
		
		for (GuessFactorWave w : m_waves) {
			int r = (int)(w.shotDist() + 5);
			int rx = (int)(r*Math.sin(w.bearing()));
			int ry = (int)(r*Math.cos(w.bearing()));

			g.setColor(Color.magenta);
			g.drawOval((int)w.gunInitX() - r, (int)w.gunInitY() - r,
				r + r, r + r);
			g.drawLine((int)w.gunInitX(), (int)w.gunInitY(),
					(int)w.gunInitX() + rx, (int)w.gunInitY() + ry);

			GfBase gfs[] = w.getGf();
			for (int j = 0; j < gfs.length; j++) {
				if (!(w.getGf()[j] instanceof GfBase)) {
					continue;
				}
				double angle = w.bearing() + GuessFactor.gfToAngle(w.m_gfValues[j], w.getAngleAhead(),
						w.getAngleBehind());
				double px = w.gunInitX() + w.shotDist() * Math.sin(angle);
				double py = w.gunInitY() + w.shotDist() * Math.cos(angle);
				
				if (j == 0) {
					g.setColor(Color.green);
					g.drawOval((int)(px - 3), (int)(py - 3), 6, 6);
				}
				else {
					g.setColor(Color.cyan);
					g.drawOval((int)(px - 2), (int)(py - 2), 4, 4);
				}
			}
		}
		
		for (CrowdTargettingWave w : m_ctWaves) {
			int r = (int)w.shotDist();
			int rx = (int)(r*Math.sin(w.bearing()));
			int ry = (int)(r*Math.cos(w.bearing()));
			
			double maxAngle = w.m_initialState.m_angleAhead;
			double minAngle = w.m_initialState.m_angleBehind;
			
			Prediction pb = w.getPrediction();
			double mx = pb.maxValue();
			// The 1.5 factor keeps the hue above zero; the 0.0001 floor avoids dividing by zero
			// for an empty prediction.
			mx = Math.max(mx*1.5, 0.0001);
			
			g.drawString(String.format("max prob %g", mx), 10, 10);

			for (int i = 0; i < Prediction.SIZE; i++) {
				double angle = w.bearing() + GuessFactor.gfToAngle((i + 0.5)/Prediction.SIZE, maxAngle, minAngle);											

				int px = (int)(w.gunInitX() + (r + 2)*Math.sin(angle));
				int py = (int)(w.gunInitY() + (r + 2)*Math.cos(angle));
				
				g.setColor(Color.getHSBColor(
						(float)(0.66 - pb.get(i)/mx), 1.0f, 1.0f));
				g.drawOval(px - 1, py - 1, 2, 2);			
			}				
		}
		
		if (m_targetOpp != null) {
		}
		
		g.setColor(Color.white);

		// Prints each crowd predictor's current weight, 60 px apart, starting a quarter of the way
		// across.
		List<PredictorInfo> pi = m_crowd.getPredictorInfoList();
		for (int i = 0; i < pi.size(); i++) {
			PredictorInfo pi0 = pi.get(i);
			g.drawString(
					String.format("%.5f", pi0.getWeight()),							
					(int)m_arena.WIDTH/4 + i*60, 5); 
		}
							
	}
}
