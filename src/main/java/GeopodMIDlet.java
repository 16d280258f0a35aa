/*
 * Runs the game application. It builds the ten-driver roster, restores settings, progress and best
 * times from two record stores, loads the shared HUD images, and switches the display between
 * splash, menu and race canvases. Each driver carries points and a league rank. sortRanks fills
 * ranking with the player (driver 0) and the drivers who share the player's rank, ordered by
 * points. After a race, awardPrizes adds points by finishing order and saves; shiftRanks later
 * moves drivers between leagues and rebuilds the ranking, and finishTurn closes the season.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet: manages game state, drivers, highscores, saving/loading and shared images.
 *
 * Driver ranks are league levels: 3 = lowest, 1 = highest.
 */
public class GeopodMIDlet extends MIDlet
{
    public static boolean debugMode = false;
    public static boolean menuActive = false;

    /**
     * Shared generator behind randomInt.
     */
    public static Random random = new Random();
    public SoundPlayer soundManager;
    public static BitmapFont letterFont;

    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean hudEnabled = true;

    // Game state
    public int league = 0;      // player's league level
    /**
     * Races done in the current season; getGridSlot reads it as 1 to 3, and finishTurn sets it
     * back to 0.
     */
    public int racesRun = 0;
    public int racesPerSeason = 3;
    public int score = 0;          // player's total prize points
    public int podSlot = 0;
    /**
     * These slots start at -1 after resetGame and are saved and loaded with the rest of the
     * progress.
     */
    public int engineSlot = -1;
    public int armourSlot = -1;
    public int boostSlot = -1;
    /**
     * The player's position in ranking after the last sortRanks(true), from 0 for first to 3 for
     * last.
     */
    public int playerSlot = 0;
    public boolean singleRaceMode = false;

    // Driver indices of the player's league, sorted by points
    public int[] ranking = {0, 1, 2, 3};

    // High scores
    public long[][] highscores = new long[9][6];

    // Prize points per finishing position
    public int[] prizes = {100, 70, 40, 0};
    public boolean prizesAwarded = false;  // true when the last race's prizes were awarded

    // All racers in the game
    public Driver[] drivers = new Driver[10];

    /**
     * Set by shiftRanks when the player tops the league-1 standings; finishTurn acts on it by
     * restarting the career.
     */
    public boolean pendingReset = false;
    public int selectedPod = 0;
    public int selectedTrack = 0;
    public int selectedDifficulty = 0;

    // Shared images
    public Image bottomBarImage;
    public Image lightsBgImage;
    public Image lightsRedImage;
    /**
     * Filled with num0 to num11 by loadImages, in index order.
     */
    public Image[] numberImages = new Image[12];
    public Image[] lapNumberImages = new Image[4];
    public Image[] positionImages = new Image[4];
    public Image energyLowImage;
    public Image wrongWayWarningImage;
    public Image wrongWayImage;
    public Image lapImage;
    public Image positionImage;
    public Image flashEnergyImage;
    public Image rechargeImage;
    public Image raceOverImage;
    public Image menuBackgroundImage;
    public Image[] helpArrowImages = new Image[2];
    public Image[] flareImages = new Image[6];

    public GeopodMIDlet()
    {
        soundManager = new SoundPlayer();
        letterFont = new BitmapFont("2d_images/letters1.png", false);

        // Drivers must exist before loadGame writes their names, points and ranks into them.
        initDrivers();

        // loadGame returns false only when there is no record; resetGame then starts a fresh
        // league-3 career and writes the first save.
        if (!loadGame())
        {
            resetGame();
        }

        loadHighscores();
        // The ranking is rebuilt after loading, because saved ranks can change which drivers share
        // the player's league.
        sortRanks(false);

        System.gc();
        // Missing images do not abort construction, because loadImage returns null for a file it
        // cannot read.
        loadImages();
    }

    private void initDrivers()
    {
        try
        {
            // On the first call drivers[0] is null, so reading its name throws and the catch
            // creates "PLAYER"; on later calls from resetGame, the player's name carries over.
            drivers[0] = new Driver(drivers[0].name, 3);
        }
        catch (Exception e)
        {
            drivers[0] = new Driver("PLAYER", 3);
        }

        // Drivers 1 to 3 start in rank 3, 4 to 6 in rank 2 and 7 to 9 in rank 1, so at the start
        // the player's rank-3 league fills all four ranking slots.
        drivers[1] = new Driver("BURNING", 3);
        drivers[2] = new Driver("LUDDITE", 3);
        drivers[3] = new Driver("TURNING", 3);
        drivers[4] = new Driver("MC CROMIK", 2);
        drivers[5] = new Driver("LOWHA", 2);
        drivers[6] = new Driver("ASHLEY", 2);
        drivers[7] = new Driver("KYLE", 1);
        drivers[8] = new Driver("KRUSH", 1);
        drivers[9] = new Driver("MAJOR DOG", 1);

        sortRanks(false);
    }

    public final void playSound(int soundId)
    {
        if (!soundEnabled)
        {
            return;
        }
        try
        {
            // Exceptions from playback are ignored, so a sound failure does not reach the caller.
            soundManager.play(true, soundId);
        }
        catch (Exception e)
        {
        }
    }

    public final void stopSound()
    {
        if (!soundEnabled)
        {
            return;
        }
        try
        {
            soundManager.stopCurrent();
        }
        catch (Exception e)
        {
        }
    }

    public final void resetGame()
    {
        score = 0;
        // League 3 is the lowest, so a new career starts there.
        league = 3;
        racesRun = 0;
        podSlot = 0;
        engineSlot = -1;
        armourSlot = -1;
        boostSlot = -1;
        // initDrivers also resets every rank and all points, keeping only the player's name.
        initDrivers();
        saveGame();
    }

    public final void vibrate(int durationMs)
    {
        if (!vibrationEnabled)
        {
            return;
        }
        Display.getDisplay(this).vibrate(durationMs);
    }

    public final void showMenu()
    {
        System.gc();
        // A fresh menu canvas is built on each call.
        GameCanvas2 menuCanvas = new GameCanvas2(this);
        Display.getDisplay(this).setCurrent(menuCanvas);
    }

    /**
     * Awards prize points based on finishing positions.
     * The 'finishers' array contains driver indices sorted by finish position.
     */
    public final void awardPrizes(int[] finishers)
    {
        stopSound();
        if (!singleRaceMode)
        {
            for (int i = 0; i < finishers.length; i++)
            {
                // finishers[i] is a driver index and i is its finishing place, so finishers may
                // hold at most four entries. Example: {2, 0, 1, 3} gives driver 2 100 points and
                // the player 70, which also goes into score.
                drivers[finishers[i]].addPoints(prizes[i]);

                if (finishers[i] == 0)
                {
                    score += prizes[i];
                }
            }
            // Passing true records the player's new standing in playerSlot before the save.
            sortRanks(true);
            prizesAwarded = true;
            saveGame();
        }
        else
        {
            // Single races award no points and clear the flag, marking this race as unscored.
            prizesAwarded = false;
        }
        showMenu();
    }

    /**
     * Promotes and relegates drivers between leagues according to the
     * current standings, then clears all points.
     */
    public final void shiftRanks()
    {
        // In league 3, if the player did not top the standings, the first rank-2 driver in array
        // order drops to rank 3 and the leader moves up; if the player topped them, only the
        // player moves up.
        if (league == 3)
        {
            if (ranking[0] != 0)
            {
                for (int i = 0; i < drivers.length; i++)
                {
                    if (drivers[i].rank == 2)
                    {
                        drivers[i].rank = 3;
                        break;
                    }
                }
                drivers[ranking[0]].rank = 2;
            }
            else
            {
                drivers[0].rank = 2;
            }
        }
        else if (league == 2)
        {
            // When the player is neither first nor last in the middle league, the leader swaps
            // with the first rank-1 driver and the last-placed driver swaps with the first rank-3
            // driver.
            if (ranking[0] != 0 && ranking[3] != 0)
            {
                for (int i = 0; i < drivers.length; i++)
                {
                    if (drivers[i].rank == 1)
                    {
                        drivers[i].rank = 2;
                        break;
                    }
                }
                drivers[ranking[0]].rank = 1;

                for (int i = 0; i < drivers.length; i++)
                {
                    if (drivers[i].rank == 3)
                    {
                        drivers[i].rank = 2;
                        break;
                    }
                }
                drivers[ranking[3]].rank = 3;
            }
            else
            {
                // Otherwise only the player moves: up on first place, down on last.
                if (ranking[0] == 0)
                {
                    drivers[0].rank = 1;
                }
                else if (ranking[3] == 0)
                {
                    drivers[0].rank = 3;
                }
            }
        }
        else if (league == 1)
        {
            // In the top league, finishing last drops the player to rank 2. Otherwise, if another
            // driver led, the first rank-2 driver goes up and the last-placed driver comes down.
            if (ranking[3] == 0)
            {
                drivers[0].rank = 2;
            }
            else if (ranking[0] != 0)
            {
                for (int i = 0; i < drivers.length; i++)
                {
                    if (drivers[i].rank == 2)
                    {
                        drivers[i].rank = 1;
                        break;
                    }
                }
                drivers[ranking[3]].rank = 2;
            }
            else
            {
                // Winning the top league leaves every rank unchanged; finishTurn acts on this
                // flag.
                pendingReset = true;
            }
        }

        // From here on the league is the player's own rank. It must be set before
        // sortRanks, which filters on drivers[0].rank.
        league = drivers[0].rank;

        // Points are cleared before sortRanks. With every driver on 0 the sort makes no swaps, so
        // ranking becomes the player followed by league mates in index order.
        for (int i = 0; i < drivers.length; i++)
        {
            drivers[i].resetPoints();
        }
        sortRanks(false);
    }

    public final void finishTurn()
    {
        // Ends a season by clearing the race count and every driver's points.
        racesRun = 0;
        for (int i = 0; i < drivers.length; i++)
        {
            drivers[i].resetPoints();
        }

        if (pendingReset)
        {
            // resetGame saves on its own, and the save after it runs on every path.
            resetGame();
            pendingReset = false;
        }
        saveGame();
    }

    /**
     * Rebuilds the ranking array to contain indices of drivers at the player's
     * current rank level, sorted by points (highest first).
     */
    public final void sortRanks(boolean recordPosition)
    {
        int count = 0;
        // The player always goes in first, and the sort swaps only on strictly more points, so the
        // player stays in slot 0 when tied for the lead.
        ranking[count++] = 0;

        // Drivers with the player's rank are added in index order; the four-slot array holds the
        // player and three such drivers.
        for (int i = 1; i < drivers.length; i++)
        {
            if (drivers[0].rank == drivers[i].rank)
            {
                ranking[count++] = i;
            }
        }

        // Exchange sort, highest points first. Example: player 70, driver 1 100, driver 2 40 and
        // driver 3 0 give {1, 0, 2, 3}.
        for (int i = 0; i < ranking.length - 1; i++)
        {
            for (int j = i + 1; j < ranking.length; j++)
            {
                if (drivers[ranking[i]].points < drivers[ranking[j]].points)
                {
                    int temp = ranking[i];
                    ranking[i] = ranking[j];
                    ranking[j] = temp;
                }
            }
        }

        if (recordPosition)
        {
            for (int i = 0; i < ranking.length; i++)
            {
                // playerSlot ends as 0 for first place up to 3 for last.
                if (ranking[i] == 0)
                {
                    playerSlot = i;
                }
            }
        }
    }

    public final void startApp()
    {
        // Launch only shows the splash screen; the constructor has already loaded data and images.
        SplashCanvas splashCanvas = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splashCanvas);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    /**
     * Looks up the track of the current league and race.
     */
    public final int getGridSlot(int offset)
    {
        // Example: league 2 with racesRun 1 returns 0.
        int[][] grids = {{2, 3, 5}, {0, 4, 3}, {0, 2, 1}};
        // league and racesRun + offset must each be 1 to 3, or the lookup throws
        // ArrayIndexOutOfBoundsException. Example: league 3 with racesRun 3 gives track 1.
        return grids[league - 1][racesRun - 1 + offset];
    }

    public final void showNextRace(int mode)
    {
        stopSound();
        int pod = podSlot;
        // The mode argument is ignored. A race mode of -1 is passed to the race canvas.
        int track = getGridSlot(0);
        int raceMode = -1;

        RaceCanvas raceCanvas = new RaceCanvas(this);
        // The race receives the player's league standings through ranking.
        raceCanvas.initRace(pod, track, raceMode, ranking);
        Display.getDisplay(this).setCurrent(raceCanvas);
    }

    public final void showRace(int pod, int track, int difficulty)
    {
        stopSound();
        RaceCanvas raceCanvas = new RaceCanvas(this);
        raceCanvas.initRace(pod, track, difficulty, ranking);
        Display.getDisplay(this).setCurrent(raceCanvas);
    }

    public final void quit()
    {
        if (soundEnabled)
        {
            stopSound();
        }

        // The sound player is dropped after stopping, then notifyDestroyed tells the platform that
        // the application has ended.
        if (soundManager != null)
        {
            soundManager = null;
        }

        notifyDestroyed();
    }

    public static Image loadImage(String filename)
    {
        Image img = null;
        try
        {
            // A missing or unreadable image is logged and returned as null, so callers must cope
            // with null images.
            img = Image.createImage(filename);
        }
        catch (Exception e)
        {
            System.out.println(filename + " " + e);
        }
        return img;
    }

    private void loadImages()
    {
        try
        {
            menuBackgroundImage = loadImage("/2d_images/menubackground.png");
            flareImages[0] = loadImage("/2d_images/flare2.png");
            flareImages[1] = loadImage("/2d_images/newflare32_2.png");
            flareImages[2] = loadImage("/2d_images/newflare32_3.png");
            flareImages[3] = loadImage("/2d_images/secondary1.png");
            flareImages[4] = loadImage("/2d_images/secondary2.png");
            flareImages[5] = loadImage("/2d_images/secondary3.png");
            raceOverImage = loadImage("/2d_images/raceover2.png");

            for (byte i = 0; i < 2; i++)
            {
                helpArrowImages[i] = loadImage("/2d_images/helparrow" + (i + 1) + ".png");
            }

            bottomBarImage = loadImage("/2d_images/bottombar.png");
            flashEnergyImage = loadImage("/2d_images/flashenergy.png");
            rechargeImage = loadImage("/2d_images/recharge.png");
            energyLowImage = loadImage("/2d_images/energylow.png");
            wrongWayWarningImage = loadImage("/2d_images/w_wrongway.png");
            wrongWayImage = loadImage("/2d_images/wrongway.png");
            lightsBgImage = loadImage("/2d_images/startlight/lights_bg.png");
            lightsRedImage = loadImage("/2d_images/startlight/lights_red.png");
            loadImage("/2d_images/startlight/lights_green.png");
            lapImage = loadImage("/2d_images/lap/lap.png");
            positionImage = loadImage("/2d_images/position/position.png");

            for (byte i = 0; i < 4; i++)
            {
                // Position images 1.png to 4.png fill indices 0 to 3, while the lap and number
                // images use file numbers equal to their index.
                positionImages[i] = loadImage("/2d_images/position/" + (i + 1) + ".png");
            }

            for (byte i = 0; i < lapNumberImages.length; i++)
            {
                lapNumberImages[i] = loadImage("/2d_images/lap/number" + i + ".png");
            }

            for (byte i = 0; i < numberImages.length; i++)
            {
                numberImages[i] = loadImage("/2d_images/numbers/num" + i + ".png");
            }
        }
        catch (Exception e)
        {
            System.out.println(e + " file not found");
            // Since loadImage catches its own errors, this handler only sees failures that happen
            // outside it.
            quit();
        }
    }

    public static int randomInt(int min, int max)
    {
        // Shifting left and then unsigned right by one clears the sign bit, so the value is
        // non-negative before the modulo. Example: min 1 and max 6 take the value mod 6 and add 1,
        // giving 1 to 6 inclusive; max must not be below min.
        return (random.nextInt() << 1 >>> 1) % (max + 1 - min) + min;
    }

    /**
     * Save all game data (drivers, score, settings, progress).
     */
    public final void saveGame()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Record layout: three flags, the player's name, seven progress ints, then points and
            // rank for each of the ten drivers; loadGame reads them in the same order.
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.writeBoolean(hudEnabled);
            dos.writeUTF(drivers[0].name);
            dos.writeInt(score);
            dos.writeInt(league);
            dos.writeInt(racesRun);
            dos.writeInt(podSlot);
            dos.writeInt(engineSlot);
            dos.writeInt(armourSlot);
            dos.writeInt(boostSlot);

            for (int i = 0; i < drivers.length; i++)
            {
                dos.writeInt(drivers[i].points);
                dos.writeInt(drivers[i].rank);
            }

            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();

            RecordStore rs = RecordStore.openRecordStore("saveGame2", true);
            // Anything other than exactly one record is discarded by deleting and recreating the
            // store, so the single record sits at ID 1, the ID that setRecord and loadGame use.
            if (rs.getNumRecords() != 1)
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("saveGame2");
                rs = RecordStore.openRecordStore("saveGame2", true);
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // Errors are only logged, so the caller cannot tell that a save failed.
            System.out.println("saveGame2 " + e);
        }
    }

    /**
     * Load game data. Returns false only when no save record exists.
     */
    public final boolean loadGame()
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;

        try
        {
            // Opening with create set means that a first run gets an empty store, and the method
            // returns false.
            rs = RecordStore.openRecordStore("saveGame2", true);
            if (rs.getNumRecords() != 1)
            {
                rs.closeRecordStore();
                return false;
            }

            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            soundEnabled = dis.readBoolean();
            vibrationEnabled = dis.readBoolean();
            hudEnabled = dis.readBoolean();
            // This needs drivers[0] to exist, which the constructor ensures by calling initDrivers
            // first.
            drivers[0].name = dis.readUTF();
            score = dis.readInt();
            league = dis.readInt();
            racesRun = dis.readInt();
            podSlot = dis.readInt();
            engineSlot = dis.readInt();
            armourSlot = dis.readInt();
            boostSlot = dis.readInt();

            for (int i = 0; i < drivers.length; i++)
            {
                drivers[i].points = dis.readInt();
                drivers[i].rank = dis.readInt();
            }
            dis.close();
            return true;
        }
        catch (Exception e)
        {
            // After a failed read the method still returns true, and any fields read before the
            // failure keep their loaded values.
            System.out.println("loadGame2 " + e);
        }
        return true;
    }

    /**
     * Records a race time if it beats the existing high score (lower is better).
     */
    public final void recordTime(int pod, int track, long time)
    {
        // A time of 0 is ignored, because 0 in the table marks a slot with no record yet.
        if (time == 0L)
        {
            return;
        }
        // Example: a stored 0 accepts any time; a stored 61000 accepts 59000 but not 62000.
        if (time < highscores[pod][track] || highscores[pod][track] == 0L)
        {
            highscores[pod][track] = time;
            saveHighscores();
        }
    }

    public final void saveHighscores()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Writes 54 longs, pod by pod with six tracks each; loadHighscores reads them back in
            // the same order.
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    dos.writeLong(highscores[i][j]);
                }
            }
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            RecordStore rs = RecordStore.openRecordStore("saveHighscores", true);
            if (rs.getNumRecords() != 1)
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("saveHighscores");
                rs = RecordStore.openRecordStore("saveHighscores", true);
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("saveHighscores " + e);
        }
    }

    public final void loadHighscores()
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore("saveHighscores", true);
            if (rs.getNumRecords() != 1)
            {
                // With no record, the table keeps its zero entries, which means no times are set.
                rs.closeRecordStore();
                return;
            }

            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    highscores[i][j] = dis.readLong();
                }
            }
            dis.close();
        }
        catch (Exception e)
        {
            // Errors are only logged; entries read before the failure keep their loaded values.
            System.out.println("loadHighscores " + e);
        }
    }
}
