package tcf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/**
 * Runs a battle of tcf.Drifter, found through the development path target/classes, in the real
 * Robocode engine with its home under target/test-home, and records what the tests look at.
 */
class Battle extends BattleAdaptor {
    static RobocodeEngine s_engine;

    /** The robot's data file, as Robocode gives it to a robot from a development path. */
    static final File PROPERTIES = new File("target/classes/tcf/Drifter.data/properties.txt");

    boolean m_paint;
    int m_drifter = -1;
    BattleResults m_result;
    /** Drifter's x, y per turn, one list a round. */
    List<List<double[]>> m_moves = new ArrayList<List<double[]>>();
    /** Drifter's bullets by round and id: power, and Drifter's energy when it chose to fire. */
    Map<Integer, double[]> m_shots = new HashMap<Integer, double[]>();
    /** Drifter's energy at the end of the last turn: what it saw when it chose to fire. */
    double m_energy;
    StringBuilder m_output = new StringBuilder();
    /** Size of the largest turn's drawing calls, as the engine keeps them serialised. */
    int m_painted;
    /** Longest run of turns in which a live opponent lay outside the arc Drifter's radar swept. */
    int m_maxScanGap;
    int[] m_swept;
    double m_radar;
    int m_round = -1;

    /** Plays rounds of tcf.Drifter against the given robots; with paint, its painting is on. */
    static Battle run(int rounds, String opponents, boolean paint) {
        if (s_engine == null) {
            File home = new File("target/test-home");
            write(new File(home, "config/robocode.properties"), "robocode.options.development.path="
                + new File("target/classes").getAbsolutePath().replace("\\", "/") + "\n");
            s_engine = new RobocodeEngine(home);
        }
        Battle b = new Battle();
        b.m_paint = paint;
        s_engine.addBattleListener(b);
        try {
            s_engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                s_engine.getLocalRepository("tcf.Drifter*," + opponents)), true);
        } finally {
            s_engine.removeBattleListener(b);
        }
        return b;
    }

    /** Writes mode=... into Drifter's properties.txt; null empties it. */
    static void mode(String mode) {
        write(PROPERTIES, mode == null ? "" : "mode=" + mode + "\n");
    }

    static void write(File file, String text) {
        file.getParentFile().mkdirs();
        try (Writer w = new FileWriter(file)) {
            w.write(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        ITurnSnapshot turn = event.getTurnSnapshot();
        IRobotSnapshot[] robots = turn.getRobots();
        if (m_drifter < 0) {
            for (IRobotSnapshot r : robots) {
                if (r.getName().startsWith("tcf.Drifter")) {
                    m_drifter = r.getRobotIndex();
                }
            }
            if (m_paint) {
                enablePaint(turn, m_drifter);
            }
        }
        for (IRobotSnapshot r : robots) {
            if (r.getOutputStreamSnapshot() != null) {
                m_output.append(r.getOutputStreamSnapshot());
            }
        }
        IRobotSnapshot me = robots[m_drifter];
        if (m_round != turn.getRound()) {
            m_round = turn.getRound();
            m_moves.add(new ArrayList<double[]>());
            m_swept = new int[robots.length];
            Arrays.fill(m_swept, turn.getTurn());
        } else if (me.getState().isAlive()) {
            double arc = Utils.normalRelativeAngle(me.getRadarHeading() - m_radar);
            for (IRobotSnapshot r : robots) {
                double a = Utils.normalRelativeAngle(Math.atan2(r.getX() - me.getX(), r.getY() - me.getY()) - m_radar);
                double w = Math.atan(25 / Math.hypot(r.getX() - me.getX(), r.getY() - me.getY()));
                if (r == me || !r.getState().isAlive() || (arc >= 0 ? a >= -w && a <= arc + w : a <= w && a >= arc - w)) {
                    m_swept[r.getRobotIndex()] = turn.getTurn();
                }
                m_maxScanGap = Math.max(m_maxScanGap, turn.getTurn() - m_swept[r.getRobotIndex()]);
            }
        }
        m_radar = me.getRadarHeading();
        if (me.getState().isAlive()) {
            m_moves.get(m_round).add(new double[] {me.getX(), me.getY()});
        }
        for (IBulletSnapshot s : turn.getBullets()) {
            int id = m_round * 1000000 + s.getBulletId();
            if (s.getOwnerIndex() == m_drifter && !s.isExplosion() && !m_shots.containsKey(id)) {
                m_shots.put(id, new double[] {s.getPower(), m_energy});
            }
        }
        m_energy = me.getEnergy();
        if (m_paint) {
            try {
                Object calls = me.getClass().getMethod("getGraphicsCalls").invoke(me);
                if (calls instanceof byte[]) {
                    m_painted = Math.max(m_painted, ((byte[]) calls).length);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        for (BattleResults r : event.getIndexedResults()) {
            if (r.getTeamLeaderName().startsWith("tcf.Drifter")) {
                m_result = r;
            }
        }
    }

    /** The engine's classes live in its own class loader, so its battle manager is reached by reflection. */
    static void enablePaint(ITurnSnapshot turn, int robot) {
        try {
            ClassLoader l = turn.getClass().getClassLoader();
            Class<?> manager = l.loadClass("net.sf.robocode.battle.IBattleManager");
            Object m = l.loadClass("net.sf.robocode.core.Container").getMethod("getComponent", Class.class)
                .invoke(null, manager);
            manager.getMethod("setPaintEnabled", int.class, boolean.class).invoke(m, robot, true);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
