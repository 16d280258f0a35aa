/*
 * Each test starts the MIDlet through Phone and presses keys on the current screen. It then checks
 * screen flags, private fields, the text the menu draws, the playing tune, and saved state by
 * building a new GeopodMIDlet that loads it. Drawn text joins glyphs without spaces, so labels run
 * together. Starting a race finds no scene file, logs the missing .m3g path and leaves the MIDlet
 * destroyed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** One test for each job of JOBS.md, through the running MIDlet and its keys. */
public class JobsTest {

    private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
            SELECT = Phone.SELECT, LEFT_SOFT = Phone.LEFT_SOFT, RIGHT_SOFT = Phone.RIGHT_SOFT;

    @Test
    public void job01StartShowsSplashThenMainMenuWithTune() throws Exception {
        Phone phone = Phone.boot();
        // RIGHT leaves the splash for the main menu, and players[2] is the tune that starts with
        // it.
        phone.press(RIGHT);
        phone.waitFor(GameCanvas2.class);
        assertTrue(phone.menu().mainMenuActive);
        assertTrue(phone.text().startsWith("main menuCAREERSINGLE RACEOPTIONSLAP RECORDSHELP"));
        assertSame(phone.midlet.soundManager.players[2], phone.playing());
    }

    @Test
    public void job02MainMenuWrapsOpensEachScreenAndQuits() throws Exception {
        Phone phone = Phone.start();
        // UP from the first of five items wraps to 4; DOWN wraps back to 0.
        phone.press(UP);
        assertEquals(4, phone.number("selectedIndex"));
        phone.press(DOWN);
        assertEquals(0, phone.number("selectedIndex"));
        String[] screens = {"careerActive", "singleRaceActive", "optionsActive", "lapRecordsActive", "helpActive"};
        for (int i = 0; i < screens.length; i++) {
            // Each pass counts its DOWN presses from item 0, so returning with RIGHT_SOFT must put
            // the selection back on the first item.
            for (int step = 0; step < i; step++) {
                phone.press(DOWN);
            }
            phone.press(SELECT);
            assertTrue(screens[i], phone.flag(screens[i]));
            assertFalse(phone.menu().mainMenuActive);
            phone.press(RIGHT_SOFT);
            assertTrue(phone.menu().mainMenuActive);
        }
        assertTrue(phone.text().endsWith("SELECTQUIT"));
        // RIGHT_SOFT on the main menu is QUIT and destroys the MIDlet.
        phone.press(RIGHT_SOFT);
        assertTrue(phone.destroyed());
    }

    @Test
    public void job03NextRaceShowsTheRaceAndContinueStartsIt() throws Exception {
        Phone phone = Phone.start();
        phone.midlet.racesRun = 1;
        // With one race run, two SELECT presses open Career and then the next-race screen, which
        // shows race 2 of 3 in division 3.
        phone.press(SELECT, SELECT);
        assertTrue(phone.flag("nextRaceActive"));
        assertEquals("next racediv3race2/3prize100trackRNACONTINUEBACK", phone.text());
        // racesRun is already 2 even though the missing scene ends the run, so LEFT_SOFT counts
        // the race before loading it.
        String log = phone.pressIntoRace(LEFT_SOFT);
        assertEquals(2, phone.midlet.racesRun);
        assertTrue(log, log.contains("m3g file not found /tracks/rna/rna_6630_16.m3g"));
        assertTrue(phone.destroyed());
    }

    @Test
    public void job04StandingsListTheLeagueInPointsOrder() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        midlet.racesRun = 1;
        // Finish order 2, 0, 3, 1 pays 100, 70, 40 and 0, and the standings open first; SELECT
        // returns to Career, and DOWN then SELECT reopens them, listed by points.
        phone.raceEnds(2, 0, 3, 1);
        assertTrue(phone.menu().standingsActive);
        phone.press(SELECT);
        assertTrue(phone.flag("careerActive"));
        phone.press(DOWN, SELECT);
        assertTrue(phone.menu().standingsActive);
        assertEquals("standingsdivision3races1/3drivercredits1.LUDDITE1002.PLAYER703.TURNING404.BURNING0 BACK",
                phone.text());
    }

    @Test
    public void job05ShopChecksPriceThenOwnershipThenBuysAndSaves() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        midlet.score = 250;
        phone.press(SELECT, DOWN, DOWN, SELECT, LEFT_SOFT);
        assertTrue(phone.flag("shopActive"));
        phone.press(LEFT);
        // LEFT wraps from item 0 to the last item, 14, and the RIGHT below goes back to 0.
        assertEquals(14, phone.number("shopIndex"));
        phone.press(RIGHT, LEFT_SOFT);
        assertEquals(3, phone.number("popupState"));
        // Item 0 is owned from the start, so buying it opens popup 3.
        assertTrue(phone.text().endsWith("YOU ALREADYHAVE THIS ITEM"));
        phone.press(SELECT);
        assertEquals(-1, phone.number("popupState"));
        for (int i = 0; i < 9; i++) {
            phone.press(RIGHT);
        }
        phone.press(LEFT_SOFT);
        assertEquals(2, phone.number("popupState"));
        // Item 9 costs 200 (250 down to 50), fills boostSlot and shows popup 2; item 10 then shows
        // popup 1 and charges nothing.
        assertEquals(50, midlet.score);
        assertEquals(9, midlet.boostSlot);
        phone.press(SELECT, RIGHT, LEFT_SOFT);
        assertEquals(1, phone.number("popupState"));
        assertEquals(50, midlet.score);
        // A new instance loads 50 and slot 9, so the purchase was saved at once.
        GeopodMIDlet loaded = new GeopodMIDlet();
        assertEquals(50, loaded.score);
        assertEquals(9, loaded.boostSlot);
    }

    @Test
    public void job06SingleRaceCyclesChoicesAndReopensAfterTheRace() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        phone.press(DOWN, SELECT);
        assertTrue(phone.flag("singleRaceActive"));
        // RIGHT then two LEFTs end on pod 8, DOWN and SELECT end on track 1, and three RIGHTs
        // after the next DOWN end on difficulty 0.
        phone.press(DOWN, RIGHT, LEFT, LEFT);
        assertEquals(8, midlet.selectedPod);
        phone.press(DOWN, SELECT);
        assertEquals(1, midlet.selectedTrack);
        phone.press(DOWN, RIGHT, RIGHT, RIGHT);
        assertEquals(0, midlet.selectedDifficulty);
        assertTrue(phone.text().contains("SCARABPERPLEXEASY"));

        // singleRaceMode is set directly rather than by starting a race. Afterwards the
        // single-race screen reopens and no points are awarded.
        midlet.singleRaceMode = true;
        phone.raceEnds(0, 1, 2, 3);
        assertTrue(phone.flag("singleRaceActive"));
        assertFalse(phone.menu().mainMenuActive);
        assertEquals(0, midlet.drivers[0].points);
    }

    @Test
    public void job07StartLoadsTheChosenTrackAndQuitsWithoutScenes() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        Player tune = midlet.soundManager.players[2];
        midlet.selectedTrack = 3;
        phone.press(DOWN, SELECT);
        // SELECT on the single-race screen starts the race with track 3, and the menu tune is no
        // longer playing when loading begins.
        String log = phone.pressIntoRace(SELECT);
        assertTrue(midlet.singleRaceMode);
        assertTrue(log, log.contains("m3g file not found /tracks/the_X/the_X_6630_14.m3g"));
        assertNotEquals(Player.STARTED, tune.getState());
        assertTrue(phone.destroyed());
    }

    @Test
    public void job08SeasonEndShiftsLeaguesAndFinishesTheTurn() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        midlet.racesRun = 3;
        // With three races run, this is the last race of the season: after the standings, SELECT
        // shows the season summary, with the player promoted to league 2 and races and points
        // cleared.
        phone.raceEnds(0, 1, 2, 3);
        phone.press(SELECT);
        assertFalse(phone.menu().standingsActive);
        assertTrue(phone.text().startsWith("SEASON OVERYOU FINISHED1ST IN THEDIVISION"));
        assertEquals(2, midlet.league);
        assertEquals(0, midlet.racesRun);
        assertEquals(0, midlet.drivers[0].points);
        phone.press(SELECT);
        assertTrue(phone.flag("careerActive"));
        for (int i = 0; i < 4; i++) {
            // The ranking shown in Career now holds four rank-2 drivers, and the new league was
            // saved.
            assertEquals(2, midlet.drivers[midlet.ranking[i]].rank);
        }
        assertEquals(2, new GeopodMIDlet().league);
    }

    @Test
    public void job09OptionsToggleAndSave() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        phone.press(DOWN, DOWN, SELECT);
        assertTrue(phone.flag("optionsActive"));
        // Each SELECT toggles the item under the cursor: first vibration, then sound, which stops
        // and restarts players[2], then HUD. All three settings are saved.
        phone.press(SELECT);
        assertFalse(midlet.vibrationEnabled);
        phone.press(SELECT);
        assertTrue(midlet.vibrationEnabled);
        phone.press(DOWN, SELECT);
        assertFalse(midlet.soundEnabled);
        assertNull(phone.playing());
        assertTrue(phone.text().contains("SOUND OFF"));
        phone.press(SELECT);
        assertSame(midlet.soundManager.players[2], phone.playing());
        phone.press(SELECT);
        phone.press(DOWN, SELECT);
        assertFalse(midlet.hudEnabled);
        GeopodMIDlet loaded = new GeopodMIDlet();
        assertTrue(loaded.vibrationEnabled);
        assertFalse(loaded.soundEnabled);
        assertFalse(loaded.hudEnabled);
    }

    @Test
    public void job10PlayerNameStoresOnOkAndNotOnCancel() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        phone.press(DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
        assertTrue(phone.flag("playerNameActive"));
        // DOWN turns P into Q, RIGHT moves to the second letter and UP turns L into K. LEFT_SOFT
        // stores the name, padded with spaces to nine characters, and saves it.
        phone.press(DOWN, RIGHT, UP, LEFT_SOFT);
        assertTrue(phone.flag("optionsActive"));
        assertEquals("QKAYER   ", midlet.drivers[0].name);
        assertEquals("QKAYER   ", new GeopodMIDlet().drivers[0].name);
        // The cursor is still on the name entry; an edit left with RIGHT_SOFT is dropped.
        phone.press(SELECT, DOWN, RIGHT_SOFT);
        assertTrue(phone.flag("optionsActive"));
        assertEquals("QKAYER   ", midlet.drivers[0].name);
    }

    @Test
    public void job11ResetCareerOnlyOnYes() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        midlet.score = 300;
        midlet.league = 2;
        // The fifth options item asks for a reset. SELECT answers no and keeps the score;
        // LEFT_SOFT on the reopened popup resets league and score and saves.
        phone.press(DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(0, phone.number("popupState"));
        assertTrue(phone.text().endsWith("HUD ONRESET CAREER!ARE YOU SURE?"));
        phone.press(SELECT);
        assertEquals(-1, phone.number("popupState"));
        assertEquals(300, midlet.score);
        phone.press(SELECT, LEFT_SOFT);
        assertEquals(0, midlet.score);
        assertEquals(3, midlet.league);
        assertEquals(0, new GeopodMIDlet().score);
    }

    @Test
    public void job12AboutPagesWrap() throws Exception {
        Phone phone = Phone.start();
        phone.press(DOWN, DOWN, SELECT, UP, SELECT);
        assertTrue(phone.flag("creditsActive"));
        // UP from page 0 wraps to the last of nine pages, 8; SELECT also moves to the next page.
        phone.press(UP);
        assertEquals(8, phone.number("creditsPage"));
        phone.press(DOWN);
        assertEquals(0, phone.number("creditsPage"));
        phone.press(SELECT);
        assertEquals(1, phone.number("creditsPage"));
        phone.press(RIGHT_SOFT);
        assertTrue(phone.flag("optionsActive"));
    }

    @Test
    public void job13LapRecordsShowTheBestLapOfATrack() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        // Track 1 has times under first indexes 2 and 5; LEFT lands on track 5, and two RIGHTs
        // wrap past the end to 1.
        midlet.recordTime(2, 1, 65000L);
        midlet.recordTime(5, 1, 61250L);
        midlet.recordTime(7, 2, 50000L);
        phone.press(UP, UP, SELECT);
        assertTrue(phone.flag("lapRecordsActive"));
        phone.press(LEFT);
        assertEquals(5, midlet.selectedTrack);
        phone.press(RIGHT, RIGHT);
        assertEquals(1, midlet.selectedTrack);
        // Only the lower track-1 time, 61250 ms, is shown, drawn as minutes, seconds and
        // milliseconds.
        assertTrue(phone.text(), phone.text().endsWith("PERPLEX1: 01. 250PODCLAW"));
        assertEquals(61250L, new GeopodMIDlet().highscores[5][1]);
    }

    @Test
    public void job14HelpPagesWrap() throws Exception {
        Phone phone = Phone.start();
        phone.press(UP, SELECT);
        assertTrue(phone.flag("helpActive"));
        phone.press(UP);
        // UP from page 0 wraps to the last of 17 pages, 16.
        assertEquals(16, phone.number("helpPage"));
        assertTrue(phone.text().contains("BEST TIMES"));
        phone.press(DOWN);
        assertEquals(0, phone.number("helpPage"));
        phone.press(SELECT);
        assertEquals(1, phone.number("helpPage"));
    }

    @Test
    public void job15SavedStateComesBackAtTheNextStart() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        midlet.soundEnabled = false;
        midlet.score = 420;
        midlet.league = 2;
        midlet.racesRun = 2;
        midlet.podSlot = 4;
        midlet.engineSlot = 12;
        midlet.armourSlot = 13;
        midlet.boostSlot = 10;
        midlet.drivers[0].name = "ACE";
        midlet.drivers[0].rank = 2;
        midlet.drivers[5].points = 70;
        // saveGame and saveHighscores write separately, and the new instance reads both.
        midlet.saveGame();
        midlet.highscores[3][4] = 73000L;
        midlet.saveHighscores();
        GeopodMIDlet loaded = new GeopodMIDlet();
        assertFalse(loaded.soundEnabled);
        assertEquals(420, loaded.score);
        assertEquals(2, loaded.league);
        assertEquals(2, loaded.racesRun);
        assertEquals(4, loaded.podSlot);
        assertEquals(12, loaded.engineSlot);
        assertEquals(13, loaded.armourSlot);
        assertEquals(10, loaded.boostSlot);
        assertEquals("ACE", loaded.drivers[0].name);
        assertEquals(70, loaded.drivers[5].points);
        // ranking is rebuilt on load: league 2 holds drivers 0, 4, 5 and 6, and driver 5 leads
        // with 70 points.
        assertEquals(5, loaded.ranking[0]);
        assertEquals(73000L, loaded.highscores[3][4]);
    }

    @Test
    public void job16MenuTuneStopsWhenTheMenuIsHidden() throws Exception {
        Phone phone = Phone.start();
        assertSame(phone.midlet.soundManager.players[2], phone.playing());
        // Showing a Form hides the menu canvas, which stops the tune; waitFor lets the queued
        // hideNotify run first.
        Display.getDisplay(phone.midlet).setCurrent(new Form("race"));
        phone.waitFor(Form.class);
        assertNull(phone.playing());
    }
}
