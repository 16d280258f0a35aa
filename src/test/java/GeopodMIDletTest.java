/*
 * Each test sets driver points, ranks and the player's league directly, calls one career method,
 * then checks ranks, ranking, league or score. A fresh start puts drivers 0 to 3 at rank 3, 4 to 6
 * at rank 2 and 7 to 9 at rank 1, with the player, driver 0, in league 3.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The career rules of GeopodMIDlet, on a MIDlet started in the emulator. */
public class GeopodMIDletTest {

    private GeopodMIDlet midlet;

    @Before
    public void start() throws Exception {
        midlet = Phone.start().midlet;
    }

    /** Moves the player to a league and gives its drivers points so that they rank in this order. */
    private void league(int level, int... order) {
        midlet.league = level;
        midlet.drivers[0].rank = level;
        for (int i = 0; i < order.length; i++) {
            // The first driver in order gets order.length × 10 points, e.g. 40, 30, 20, 10 for
            // four drivers.
            midlet.drivers[order[i]].points = (order.length - i) * 10;
        }
        midlet.sortRanks(false);
        assertArrayEquals(order, midlet.ranking);
    }

    private int[] ranks() {
        int[] ranks = new int[midlet.drivers.length];
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = midlet.drivers[i].rank;
        }
        return ranks;
    }

    @Test
    public void sortRanksOrdersThePlayersLeagueByPoints() {
        midlet.drivers[3].points = 50;
        midlet.drivers[0].points = 20;
        midlet.drivers[1].points = 80;
        midlet.drivers[5].points = 90;
        midlet.sortRanks(false);
        // League 3 holds drivers 0 to 3, so driver 5's 90 points are ignored and driver 2 scores
        // 0, giving the order 1, 3, 0, 2. Only sortRanks(true) sets playerSlot, here to the
        // player's place, 2.
        assertArrayEquals(new int[] {1, 3, 0, 2}, midlet.ranking);
        assertEquals(0, midlet.playerSlot);
        midlet.sortRanks(true);
        assertEquals(2, midlet.playerSlot);
    }

    @Test
    public void awardPrizesPaysEachFinisherAndScoresOnlyThePlayer() {
        // Finishers in order earn 100, 70, 40 and 0; only the player's 40 is added to score.
        midlet.awardPrizes(new int[] {3, 1, 0, 2});
        assertEquals(100, midlet.drivers[3].points);
        assertEquals(70, midlet.drivers[1].points);
        assertEquals(40, midlet.drivers[0].points);
        assertEquals(0, midlet.drivers[2].points);
        assertEquals(40, midlet.score);
        assertEquals(2, midlet.playerSlot);
        assertTrue(midlet.prizesAwarded);
    }

    @Test
    public void shiftRanksInTheLowestLeague() {
        league(3, 0, 1, 2, 3);
        midlet.shiftRanks();
        // When the player wins league 3, only driver 0 moves up to rank 2; the league follows and
        // points restart at 0.
        assertArrayEquals(new int[] {2, 3, 3, 3, 2, 2, 2, 1, 1, 1}, ranks());
        assertEquals(2, midlet.league);
        assertEquals(0, midlet.drivers[0].points);

        midlet.resetGame();
        league(3, 2, 0, 1, 3);
        midlet.shiftRanks();
        // When driver 2 wins, it swaps with driver 4 of league 2 and the player stays; ranking
        // then lists the new league-3 drivers.
        assertArrayEquals(new int[] {3, 3, 2, 3, 3, 2, 2, 1, 1, 1}, ranks());
        assertEquals(3, midlet.league);
        assertArrayEquals(new int[] {0, 1, 3, 4}, midlet.ranking);
    }

    @Test
    public void shiftRanksInTheMiddleLeague() {
        league(2, 0, 4, 5, 6);
        midlet.shiftRanks();
        assertEquals(1, midlet.league);
        assertArrayEquals(new int[] {1, 3, 3, 3, 2, 2, 2, 1, 1, 1}, ranks());

        midlet.resetGame();
        league(2, 4, 5, 6, 0);
        midlet.shiftRanks();
        // Finishing last in league 2 sends the player back to rank 3, with every other rank
        // unchanged.
        assertArrayEquals(new int[] {3, 3, 3, 3, 2, 2, 2, 1, 1, 1}, ranks());

        midlet.resetGame();
        league(2, 4, 0, 5, 6);
        midlet.shiftRanks();
        // With the player second, winner 4 swaps up with driver 7, and last-placed 6 swaps down
        // with driver 1.
        assertArrayEquals(new int[] {2, 2, 3, 3, 1, 2, 3, 2, 1, 1}, ranks());
        assertEquals(2, midlet.league);
    }

    @Test
    public void shiftRanksInTheTopLeague() {
        league(1, 7, 8, 9, 0);
        midlet.shiftRanks();
        // Finishing last in league 1 drops the player to rank 2, and nobody else moves.
        assertArrayEquals(new int[] {2, 3, 3, 3, 2, 2, 2, 1, 1, 1}, ranks());

        midlet.resetGame();
        league(1, 7, 0, 8, 9);
        midlet.shiftRanks();
        // Finishing second in league 1 leaves no reset pending, and last-placed 9 swaps with
        // driver 4.
        assertArrayEquals(new int[] {1, 3, 3, 3, 1, 2, 2, 1, 1, 2}, ranks());
        assertFalse(midlet.pendingReset);
    }

    @Test
    public void finishTurnAfterWinningTheTopLeagueResetsTheCareer() {
        midlet.score = 900;
        midlet.racesRun = 3;
        league(1, 0, 7, 8, 9);
        midlet.shiftRanks();
        // Winning the top league keeps league 1 and only sets pendingReset; finishTurn then
        // restores a fresh career and saves it, since a new instance reads score 0.
        assertTrue(midlet.pendingReset);
        assertEquals(1, midlet.league);
        midlet.finishTurn();
        assertFalse(midlet.pendingReset);
        assertEquals(3, midlet.league);
        assertEquals(0, midlet.racesRun);
        assertEquals(0, midlet.score);
        assertArrayEquals(new int[] {3, 3, 3, 3, 2, 2, 2, 1, 1, 1}, ranks());
        assertEquals(0, new GeopodMIDlet().score);
    }

    @Test
    public void getGridSlotReadsTheLeagueAndRace() {
        midlet.league = 2;
        midlet.racesRun = 1;
        assertEquals(0, midlet.getGridSlot(0));
        assertEquals(4, midlet.getGridSlot(1));
        midlet.league = 1;
        midlet.racesRun = 3;
        // The slot depends on league and racesRun together: argument 0 gives 0 in league 2 after
        // one race, but 5 in league 1 after three.
        assertEquals(5, midlet.getGridSlot(0));
    }

    @Test
    public void recordTimeKeepsTheLowerTime() {
        midlet.recordTime(4, 2, 0L);
        assertEquals(0L, midlet.highscores[4][2]);
        // A time of 0 counts as no record: 70000 replaces it, 80000 does not replace 70000, and
        // 65000 does.
        midlet.recordTime(4, 2, 70000L);
        midlet.recordTime(4, 2, 80000L);
        assertEquals(70000L, midlet.highscores[4][2]);
        midlet.recordTime(4, 2, 65000L);
        assertEquals(65000L, midlet.highscores[4][2]);
    }

    @Test
    public void randomIntStaysInItsInclusiveRange() {
        boolean low = false, high = false;
        // 2000 draws must hit both -3 and 3, showing that the range includes its ends.
        for (int i = 0; i < 2000; i++) {
            int value = GeopodMIDlet.randomInt(-3, 3);
            assertTrue(value >= -3 && value <= 3);
            low |= value == -3;
            high |= value == 3;
        }
        assertTrue(low && high);
    }
}
