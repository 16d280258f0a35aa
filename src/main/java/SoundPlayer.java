/*
 * Wraps three media players created at construction from resources under /sound/: one WAV effect
 * and two MIDI tracks, each realized, prefetched and set to volume 50. play first stops whatever
 * it last started, then starts the chosen player once or looping and remembers it. Sounds started
 * through play therefore never overlap. stopCurrent does the stopping.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundPlayer.java This Class plays the game's WAV and MIDI files with
 * JSR135.
 */
public final class SoundPlayer {

    //Volume Control
    private VolumeControl volumeControl;
    // Array to store the different players
    public Player players[];

    // Instanz of one player
    private Player currentPlayer = null;

    public SoundPlayer() {
        players = new Player[3];
        // resourceNames is declared below but is set before this body runs, since field
        // initializers run first.
        loadSounds();
    }

    // All filenames used
    private final String[] resourceNames = {
            "game_sfx_start_light_short_beep.wav",
            "geopod-ingame.mid",
            "geopod-menu.mid"
    };

    /*Load Sounds
     * In this Method all soundfiles are loaded in the players array
     */
    private boolean loadSounds() {
        try
        {

            InputStream stream = null;
            for (int index = 0; index < resourceNames.length; index++) {
                // A failure here or below skips all later players, leaving them null; play on such
                // an index catches the exception and returns false.
                stream = getClass().getResourceAsStream("/sound/" + resourceNames[index]);
                if (index == 1 || index == 2) {
                    players[index] = Manager.createPlayer(stream, "audio/midi");
                } else
                    players[index] = Manager.createPlayer(stream, "audio/x-wav");
                if (players[index] != null) {

                    players[index].realize();
                    players[index].prefetch();
                    //Volume Control
                    volumeControl = (VolumeControl) players[index].getControl("javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(50);
                    }

                    stream.close();
                }

            }

            return true;
        } catch (IOException ioex) {
            System.out.println("Midi - IOException: " +
                    ioex.getMessage());
        } catch (MediaException mex) {
            System.out.println("Midi - MediaException: " +
                    mex.getMessage());
        } catch (Exception ex) {

            // The constructor ignores this result, so a failed load shows only as play returning
            // false.
            return false;
        }
        return false;

    }

    /*
     * Plays sound (loop music)from Player Array
     * Playername
     * Loop play if true
     */
    public final boolean play(boolean loop, int index) {

        if (this.stopCurrent()) {
            // Only the upper bound is checked; a negative index or an unloaded player throws
            // inside the try and yields false.
            if (index < players.length) {
                //Try to play
                try {

                    if (loop) {
                        // -1 repeats indefinitely; 1 plays once.
                        players[index].setLoopCount(-1);
                    } else {
                        players[index].setLoopCount(1);
                    }
                    players[index].start();

                    // for Stopping the Sound!
                    currentPlayer = players[index];

                    return true;
                }
                //exception
                catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        return false;
    }


    /*
     * Stops current playing sound!
     */

    public final boolean stopCurrent() {
        //stop Player
        if (currentPlayer != null) {

            try {

                // Only a started player needs stopping; one in any other state is simply
                // forgotten.
                int state = currentPlayer.getState();
                if (state == Player.STARTED)

                {
                    currentPlayer.stop();
                }

                currentPlayer = null;

            } catch (MediaException e) {
                System.out.println(e);
                // currentPlayer is kept on failure, so each later play retries the stop and
                // returns false until it succeeds.
                return false;
            }
        }
        return true;
    }
}
