/*
 * Pins down the rules the jobs rest on by calling tcf classes with hand-picked inputs and
 * asserting exact numbers. It covers queue wrap-around, segmenter ids, prediction bins, rolling
 * weights, SimBot physics, linear and circular aim, the guess-factor and nearest-item predictors,
 * history copies, gf data and crowd waves. Each test builds its own objects except ARENA, which
 * all share. The predictors use distinct names, and one test builds a DcGuessFactor by name again
 * to find the items stored earlier.
 */
package tcf;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import robocode.Rules;

/** The rules the jobs rest on, called on the tcf classes directly. */
class RulesTest {
    static final Arena ARENA = new Arena(800, 600, 36, 36);

    @Test
    void deQueueWrapsAroundAndGrowsInOrder() {
        DeQueue<Integer> q = new DeQueue<Integer>();
        // An empty queue answers removeHead with null rather than throwing.
        assertNull(q.removeHead());
        q.addTail(1);
        q.addTail(2);
        // addHead before the first element wraps the front around the array. After five adds the
        // capacity is 8, and get(i) still counts from the head, giving 0..4.
        q.addHead(0);
        q.addTail(3);
        q.addTail(4);
        assertEquals(8, q.capacity());
        for (int i = 0; i < 5; i++) {
            assertEquals(i, q.get(i));
        }
        // Taking one element from each end leaves 1, 2, 3, with 1 now at index 0.
        assertEquals(4, q.removeTail());
        assertEquals(0, q.removeHead());
        assertEquals(3, q.size());
        assertEquals(1, q.get(0));
    }

    @Test
    void segmenterIdsCombineClampedBins() {
        // Value 2 is split into 4 bins over 0..8 and value 0 into 2 bins over -1..1, giving 4 * 2
        // = 8 ids.
        DataSegmenter ds = new DataSegmenter(2, new SimpleSeg(0, 8, 4), 0, new SimpleSeg(-1, 1, 2));
        assertEquals(8, ds.size());
        // Worked: 3 falls in bin 1 of 4 and 0.5 in bin 1 of 2, so id = 1 * 2 + 1 = 3. Out-of-range
        // values clamp, so -1 and -5 give 0, and 8 and 1 give 3 * 2 + 1 = 7.
        assertEquals(3, ds.seg(new double[] {0.5, 0, 3}));
        assertEquals(0, ds.seg(new double[] {-5, 0, -1}));
        assertEquals(7, ds.seg(new double[] {1, 0, 8}));
    }

    @Test
    void predictionBinsClampAndNormalise() {
        Prediction p = new Prediction();
        // gf 1.0 lands at index 100 and 0.5 at 50, while -0.3 clamps to 0, just as gfToIndex(7)
        // clamps to 100.
        p.addGf(1.0, 2);
        p.addGf(-0.3, 1);
        p.addGf(0.5, 1);
        assertEquals(2, p.get(100));
        assertEquals(1, p.get(0));
        assertEquals(1, p.get(50));
        assertEquals(50, Prediction.gfToIndex(Prediction.indexToGf(50)));
        assertEquals(100, Prediction.gfToIndex(7));
        // The normalised value is 2 over the total 4. An empty prediction yields 0.
        assertEquals(0.5, p.getNormalised(100), 1e-12);
        assertEquals(0, new Prediction().getNormalised(3));
        // addNotGf leaves index 50 at 1 but raises index 0 from 1 to 1.01.
        p.addNotGf(0.5, 1);
        assertEquals(1, p.get(50));
        assertEquals(1.01, p.get(0), 1e-12);
    }

    @Test
    void rollingWeightFollowsTheVisitedBin() {
        // Worked: 0.6 + (0 - 0.6) / 3 = 0.4, a step one third of the way to the new value.
        assertEquals(0.4, RollingWeight.next(0.6, 3, 0), 1e-12);
        RollingWeight w = new RollingWeight(0, 2);
        Prediction p = new Prediction();
        p.addGf(0.3, 4);
        // The visited bin holds the whole prediction, scores 1, and moves the weight halfway from
        // 0 to 0.5. An empty bin then scores 0 and halves it to 0.25.
        w.learn(0.3, p);
        assertEquals(0.5, w.getWeight(), 1e-5);
        w.learn(0.9, p);
        assertEquals(0.25, w.getWeight(), 1e-5);
    }

    @Test
    void simBotKeepsTurnAndSpeedLimits() {
        SimBot b = new SimBot("b", 0, 100, 100, 0, 0);
        // From rest, a turn of 10 degrees is the full rate at speed 0, and speed rises by only 1,
        // so x moves sin(10°).
        b.next(2, 8);
        assertEquals(Math.toRadians(10), b.heading(), 1e-9);
        assertEquals(1, b.speed());
        assertEquals(100 + Math.sin(Math.toRadians(10)), b.x(), 1e-9);
        b = new SimBot("b", 0, 100, 100, 0, 8);
        // At speed 8 the turn rate is Rules.getTurnRateRadians(8), and asking for -8 brakes by 2,
        // down to 6.
        b.next(2, -8);
        assertEquals(Rules.getTurnRateRadians(8), b.heading(), 1e-9);
        assertEquals(6, b.speed());
        b = new SimBot("b", 0, 100, 100, 0, -4);
        // Going backwards at -4, a forward request brakes by 2 to -2. A backward request then
        // speeds up by just 1, to -3.
        b.next(0, 8);
        assertEquals(-2, b.speed());
        b.next(0, -8);
        assertEquals(-3, b.speed());
        b = new SimBot("b", 0, 100, 100, 0, 0);
        // From 0, -8 gives -1, so starting backwards counts as accelerating.
        b.next(0, -8);
        assertEquals(-1, b.speed());
    }

    @Test
    void arenaPredictsLinearAndCircularPaths() {
        HistoryBot target = new HistoryBot();
        target.update("t", 0, 392, 300, Math.PI / 2, 8);
        // Two updates 8 px apart heading east give the velocity. With bullet speed 11 from (400,
        // 100), both aims take 27 ticks and land at 400 + 27 * 8 = 616.
        target.update("t", 1, 400, 300, Math.PI / 2, 8);
        SimBot gun = new SimBot("g", 1, 400, 100, 0, 0);
        double[] p = new double[2];
        assertEquals(27, ARENA.linearPrediction(target, gun, 11, p));
        assertArrayEquals(new double[] {616, 300}, p, 1e-9);
        assertEquals(27, ARENA.circularPrediction(target, gun, 11, p));
        assertArrayEquals(new double[] {616, 300}, p, 1e-9);

        // The heading grows by 0.1 per tick, so the circular path bends and y falls below 300.
        target.update("t", 2, 408, 300, Math.PI / 2 + 0.1, 8);
        ARENA.circularPrediction(target, gun, 11, p);
        assertTrue(p[1] < 300);

        target.update("t", 3, 700, 300, Math.PI / 2, 8);
        target.update("t", 4, 700, 300, Math.PI / 2, 8);
        // From (700, 300) the path would leave the 800-wide field, so both aims stop at x 782.
        SimBot far = new SimBot("g", 4, 100, 300, 0, 0);
        assertEquals(11, ARENA.circularPrediction(target, far, 11, p));
        assertArrayEquals(new double[] {782, 300}, p, 1e-9);
        assertEquals(11, ARENA.linearPrediction(target, far, 11, p));
    }

    @Test
    void guessFactorBestIndexBreaksTiesByNeighbours() {
        GuessFactor gf = new GuessFactor("rules.gf", new Seg[] {null, null, null, null});
        int[] hits = new int[GuessFactor.STEPS];
        // With no hits bestIndex gives 17. A tie between 5 and 25 goes to 25, and one hit beside
        // 5, at 4, makes 5 win.
        assertEquals(17, gf.bestIndex(hits));
        hits[5] = 2;
        hits[25] = 2;
        assertEquals(25, gf.bestIndex(hits));
        hits[4] = 1;
        assertEquals(5, gf.bestIndex(hits));

        double[] v = new double[7];
        // Three hits at 0.3 and four at 0.6. Row 0 of bestList holds bin centres and row 1 their
        // scores, the best scoring 1.
        for (int i = 0; i < 3; i++) {
            gf.learn(v, 0.3);
            gf.learn(v, 0.6);
        }
        gf.learn(v, 0.6);
        assertEquals(21.5 / 35, gf.best(v, 0, null), 1e-12);
        double[][] list = gf.bestList(v);
        assertArrayEquals(new double[] {10.5 / 35, 17.5 / 35, 21.5 / 35}, list[0], 1e-12);
        assertArrayEquals(new double[] {6 / 8.0, 2 / 8.0, 1}, list[1], 1e-12);
    }

    @Test
    void dcGuessFactorPredictsFromTheNearestItems() {
        DcGuessFactor dc = new DcGuessFactor("rules.dc.near");
        for (int i = 39; i >= 0; i--) {
            // Items sit at distance i with gf i / 40. From the origin, 29/40 still shows and 30/40
            // does not, so the 30 nearest items count and most weight goes to gf 0.
            dc.learn(new double[] {i, 0, 0, 0, 0, 0, 0}, i / 40.0);
        }
        Prediction p = new Prediction();
        dc.predict(new double[7], p);
        assertEquals(1, p.totalValue(), 1e-9);
        assertTrue(p.get(Prediction.gfToIndex(0)) > 0.99);
        assertTrue(p.get(Prediction.gfToIndex(29 / 40.0)) > 0);
        assertEquals(0, p.get(Prediction.gfToIndex(30 / 40.0)));
        assertEquals(0, p.get(Prediction.gfToIndex(39 / 40.0)));
    }

    @Test
    void dcGuessFactorAimsAtTheBestWindowAndSplitsAtTheMiddle() {
        DcGuessFactor dc = new DcGuessFactor("rules.dc.best");
        for (int b = 10; b < 20; b++) {
            // Worked: b from 10 to 19 gives gfs from 0.26 to 0.71. With width 0.25 the best window
            // is centred on 0.5.
            dc.learn(new double[7], (b - 5) / 20.0 + 0.01);
        }
        assertEquals(0.5, dc.best(new double[7], 0.25, null), 1e-12);

        DcGuessFactor list = new DcGuessFactor("rules.dc.list");
        list.learn(new double[7], 0.2);
        list.learn(new double[] {8, 0, 0, 0, 0, 0, 0}, 0.8);
        assertArrayEquals(new double[] {0.2, 0.8}, list.bestList(new double[7])[0], 1e-12);

        DcGuessFactor split = new DcGuessFactor("rules.dc.split");
        // Sixty items vary only in their first value. After the split the first child m_a holds
        // exactly half, 30.
        for (int i = 0; i < 60; i++) {
            split.learn(new double[] {-10 + i / 60.0, 0, 0, 0, 0, 0, 0}, 0.5);
        }
        assertEquals(30, split.m_root.m_a.m_items.size());
    }

    @Test
    void doGotoStopsTheDrivenBotShortOfItsWall() throws Exception {
        Drifter d = new Drifter();
        d.m_arena = ARENA;
        d.m_x = 400;
        d.m_y = 300;
        // doGoto is private, so reflection calls it. A bot at x 770 heading east at speed 8, sent
        // to (782, 300) near the wall, must get 0 as the second value.
        Method doGoto = Drifter.class.getDeclaredMethod("doGoto", Bot.class, double.class, double.class);
        doGoto.setAccessible(true);
        double[] g = (double[]) doGoto.invoke(d, new SimBot("sim", 0, 770, 300, Math.PI / 2, 8), 782.0, 300.0);
        assertEquals(0, g[1]);
    }

    @Test
    void dcGuessFactorEvictsTheOldestItem() {
        DcGuessFactor dc = new DcGuessFactor("rules.dc.lru");
        dc.learn(new double[7], 0.9);
        // The first item, gf 0.9, owns index 90 until one more learn past LRU_ITEM_LIMIT pushes it
        // out. A new instance of the same name then sees LRU_ITEM_LIMIT items, so the list
        // outlives the instance.
        for (int i = 1; i < DcGuessFactor.LRU_ITEM_LIMIT; i++) {
            dc.learn(new double[] {i, 0, 0, 0, 0, 0, 0}, 0.1);
        }
        Prediction p = new Prediction();
        dc.predict(new double[7], p);
        assertTrue(p.get(90) > 0.99);
        dc.learn(new double[] {DcGuessFactor.LRU_ITEM_LIMIT, 0, 0, 0, 0, 0, 0}, 0.1);
        dc.predict(new double[7], p);
        assertEquals(0, p.get(90));
        assertEquals(DcGuessFactor.LRU_ITEM_LIMIT, new DcGuessFactor("rules.dc.lru").m_lru.size());
    }

    @Test
    void historyBotKeepsTheNewestFirst() {
        HistoryBot h = new HistoryBot();
        // Updates at times 1..N_PAST + 2 fill past the limit. The copy keeps its own history while
        // h moves on: newest 52, oldest kept 3.
        for (int t = 1; t <= HistoryBot.N_PAST + 2; t++) {
            h.update("h", t, t, 0, 0, 0);
        }
        HistoryBot copy = new HistoryBot(h);
        h.update("h", 99, 0, 0, 0, 0);
        assertEquals(52, copy.time());
        assertEquals(51, copy.past().time());
        assertEquals(3, copy.past(HistoryBot.N_PAST - 1).time());
        assertEquals(52, h.past().time());
    }

    @Test
    void gfDataDescribesTheTargetsMotion() {
        HistoryBot b = new HistoryBot();
        // Speeds 6, 6, 4 heading east, 200 px from the gun. Expected data starts speed 4, distance
        // 200, speed change -2, and the last value turns to -564 once the speed is negative.
        for (double speed : new double[] {6, 6, 4}) {
            b.update("b", 0, 400, 300, Math.PI / 2, speed);
        }
        SimBot gun = new SimBot("g", 0, 400, 100, 0, 0);
        assertArrayEquals(new double[] {4, 200, -2, 400, 1, 0, 564}, Drifter.calcGfData(ARENA, b, gun), 1e-9);
        b.update("b", 0, 400, 300, Math.PI / 2, -4);
        double[] back = Drifter.calcGfData(ARENA, b, gun);
        assertEquals(4, back[0], 1e-9);
        assertEquals(-564, back[6], 1e-9);
    }

    @Test
    void crowdWaveScoresItsFrontAndRebuildsWithNewWeights() {
        StaticStore.m_store.clear();
        CrowdTargetting crowd = new CrowdTargetting();
        SimpleGfPredictor taught = new SimpleGfPredictor("rules", 1.0);
        crowd.addPredictor(new PredictorInfo(taught, 1.0));
        crowd.addPredictor(new PredictorInfo(new SimplePredictor("rules"), 24.0));
        SimBot gun = new SimBot("opp", 0, 400, 100, 0, 0);
        HistoryBot me = new HistoryBot();
        me.update("me", 0, 400, 400, Math.PI / 2, 8);
        PredState fired = new PredState(ARENA, gun, 11, me);
        taught.learn(fired, null, null, fired.calcGfFromPos(330, 420), true);
        // Worked: dist ≈ 327.6, so dt = round(327.6 / 11) = 30 ticks.
        double dist = Math.hypot(330 - 400, 420 - 100);

        CrowdTargettingWave w = new CrowdTargettingWave(gun, fired, crowd);
        int dt = (int) Math.round(dist / 11);
        double hit = w.calcHit(330, 420, 25, dt);
        assertTrue(hit > 0);
        // Five ticks early the front has not reached (330, 420) and scores 0.
        assertEquals(0, w.calcHit(330, 420, 25, dt - 5));
        assertFalse(w.hasHit(me));
        // me sits 300 px from the gun. After 28 ticks the wave counts as a hit, and two ticks more
        // make it a miss.
        for (int i = 0; i < 28; i++) {
            w.tick();
        }
        assertTrue(w.hasHit(me) && !w.hasMissed(me));
        w.tick();
        w.tick();
        assertTrue(w.hasMissed(me));

        // The wave has ticked 30 times, so dt - 30 names the same moment. Raising the taught
        // weight from 1 to 11 and rebuilding makes the score 11 times the earlier hit.
        crowd.getPredictorInfoList().get(0).incWeight(10);
        w.reinitialise(crowd);
        assertEquals(hit * 11, w.calcHit(330, 420, 25, dt - 30), 1e-9);
    }
}
