/*
 * Checks each job in two ways. Four tests play tcf.Drifter through Battle.run in the Robocode
 * engine and assert on what Battle recorded: results, console output, radar gaps, moves, shots and
 * drawing size. The rest call the tcf classes directly with hand-built bots and states. Battle
 * keeps one engine in a static field, so every battle in this class shares it. challengeModes
 * writes Drifter's properties file and empties it again in a finally block, so later battles find
 * no mode line.
 */
package tcf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** One test a job of JOBS.md: battles through the Robocode engine, the rest on the tcf classes. */
class JobsTest {
    @Test
    void duelWinsMostRoundsAndHits() {
        Battle b = Battle.run(5, "sample.SpinBot", false);
        // getFirsts counts the rounds Drifter finished first, so 3 of 5 means a majority.
        assertTrue(b.m_result.getFirsts() >= 3, "rounds won: " + b.m_result.getFirsts());
        assertTrue(b.m_result.getBulletDamage() > 0);
    }

    @Test
    void meleeRunsToItsEndWithTheRadarOnEveryOpponent() {
        // Five sample opponents plus Drifter make a six-robot melee.
        Battle b = Battle.run(5, "sample.Crazy,sample.SpinBot,sample.Walls,sample.Tracker,sample.RamFire", false);
        assertTrue(b.m_result.getScore() > 0);
        // m_output gathers every robot's console output, so an exception printed by any robot
        // fails the test and shows the whole text.
        assertFalse(b.m_output.toString().contains("Exception"), b.m_output.toString());
        // A gap ends when the opponent falls inside the arc the radar swept, widened by atan(25 /
        // distance), or when it dies. The bound is 25 turns.
        assertTrue(b.m_maxScanGap <= 25, "turns an opponent went unscanned: " + b.m_maxScanGap);
    }

    @Test
    void dodgingMovesWeightToThePredictorThatSawTheVisit() {
        // StaticStore.m_store is static and outlives a test, so clearing it keeps earlier tests'
        // state out of this crowd.
        StaticStore.m_store.clear();
        CrowdTargetting crowd = new CrowdTargetting();
        SimpleGfPredictor taught = new SimpleGfPredictor("a", 1.0);
        crowd.addPredictor(new PredictorInfo(new SimplePredictor("sp.a"), 24.0));
        // Only this predictor, index 1 in weights, is taught the visit. The SimplePredictor at
        // index 0 starts at weight 24.
        crowd.addPredictor(new PredictorInfo(taught, 1.0));
        crowd.addPredictor(new PredictorInfo(new SegmentedGfPredictor("sgp.0",
            new DataSegmenter(0, new SimpleSeg(0.0, 8.0, 3), 1, new SimpleSeg(50.0, 650.0, 3))), 1.0));
        Arena arena = new Arena(800, 600, 36, 36);
        SimBot gun = new SimBot("opp", 0, 400, 100, 0, 0);
        HistoryBot me = new HistoryBot();
        me.update("me", 0, 400, 400, Math.PI / 2, 8);
        PredState fired = new PredState(arena, gun, 11, me);
        HistoryBot visit = new HistoryBot();
        visit.update("me", 30, 330, 420, Math.PI / 2, -8);
        // Teaches the guess factor of (330, 420) for a wave fired from the gun at (400, 100)
        // towards me at (400, 400), with 11 as the bullet speed.
        taught.learn(fired, null, null, fired.calcGfFromPos(330, 420), true);

        double[] before = weights(crowd);
        // Learning with false must leave every weight as it was.
        new CrowdTargettingWave(gun, fired, crowd).learn(crowd, new PredState(arena, gun, 11, visit), false);
        assertArrayEquals(before, weights(crowd));

        // With true, the predictor that saw the visit gains exactly 1.0 and the untaught one keeps
        // its weight.
        new CrowdTargettingWave(gun, fired, crowd).learn(crowd, new PredState(arena, gun, 11, visit), true);
        double[] after = weights(crowd);
        assertEquals(1.0, after[1] - before[1], 1e-9);
        assertEquals(before[0], after[0], 1e-9);

        HistoryBot rammer = new HistoryBot();
        // This target is only 40 px from the gun, at (400, 140), and must still get a prediction
        // with some value.
        rammer.update("me", 0, 400, 140, Math.PI / 2, 8);
        assertTrue(new CrowdTargettingWave(gun, new PredState(arena, gun, 11, rammer), crowd).getPrediction().totalValue() > 0);
    }

    /**
     * Copies the weights in list order, so arrays taken before and after learning compare index by
     * index.
     */
    static double[] weights(CrowdTargetting crowd) {
        List<PredictorInfo> infos = crowd.getPredictorInfoList();
        double[] w = new double[infos.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = infos.get(i).getWeight();
        }
        return w;
    }

    @Test
    void gunPicksTheLearnedGuessFactorInTheNextRound() {
        double[] v = {4, 300, 0, 200, 10, 2, 100};
        new CtGuessFactor("MainGun.learner", true).learn(v, 0.8);
        // A fresh instance with the same name must still find the 0.8 learned by the first, so
        // learning carries over to the next round.
        CtGuessFactor nextRound = new CtGuessFactor("MainGun.learner", true);
        assertEquals(0.8, nextRound.best(v, 0.05, gf -> true), 0.01);
        // The filter gf <= 0.6 bars 0.8, so the answer must be the best allowed factor just under
        // the limit.
        double limited = nextRound.best(v, 0.05, gf -> gf <= 0.6);
        assertTrue(limited > 0.58 && limited <= 0.6, "" + limited);
    }

    @Test
    void challengeModes() {
        try {
            Battle.mode("tc");
            Battle tc = Battle.run(2, "sample.TrackFire", false);
            // In tc mode every position of a round must equal that round's first one.
            for (List<double[]> round : tc.m_moves) {
                for (double[] p : round) {
                    assertArrayEquals(round.get(0), p);
                }
            }
            assertFalse(tc.m_shots.isEmpty());
            for (double[] s : tc.m_shots.values()) {
                // Power must be min(3, the energy Drifter had when it fired): 3 at energy 100, 1.5
                // at energy 1.5.
                assertEquals(Math.min(3, s[1]), s[0], 1e-9, "power at energy " + s[1]);
            }
            Battle.mode("mc");
            // In mc mode Drifter fires no bullet in a one-round battle.
            assertTrue(Battle.run(1, "sample.TrackFire", false).m_shots.isEmpty());
        } finally {
            // Emptying the file in finally removes the mode even when an assertion fails.
            Battle.mode(null);
        }
    }

    @Test
    void debugDrawing() {
        Battle b = Battle.run(1, "sample.Crazy", true);
        // m_painted holds the largest turn's serialised drawing calls, and the test needs more
        // than 1000 bytes.
        assertTrue(b.m_painted > 1000, "bytes of drawing calls: " + b.m_painted);
        assertFalse(b.m_output.toString().contains("Exception"), b.m_output.toString());
    }

    @Test
    void escapeRangeCheckPrintsThreeRanges() {
        // CircularGfTest.main prints its ranges, so System.out is swapped for a buffer and put
        // back in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            CircularGfTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the check holds with either line ending.
        String[] lines = text.toString().trim().split("\\R");
        assertEquals(3, lines.length);
        for (String line : lines) {
            Matcher m = Pattern.compile("minGf (\\S+) maxGf (\\S+)").matcher(line);
            assertTrue(m.matches(), line);
            assertTrue(Double.parseDouble(m.group(1)) < Double.parseDouble(m.group(2)), line);
        }
        // The first range must differ from both others. The second and third may match.
        assertNotEquals(lines[0], lines[1]);
        assertNotEquals(lines[0], lines[2]);
    }
}
