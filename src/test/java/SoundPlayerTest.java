/*
 * Two JUnit tests check how SoundPlayer hands off between its players. Starting one stops the one
 * before it, and a play that fails still stops it. stopCurrent stops the playing sound and clears
 * the field that Phone.get reads under the name currentPlayer.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest {

    @Test
    public void playStartsOnePlayerAndStopsTheOneBefore() throws Exception {
        Phone.start();
        SoundPlayer sound = new SoundPlayer();
        assertTrue(sound.play(true, 1));
        assertEquals(Player.STARTED, sound.players[1].getState());
        assertTrue(sound.play(true, 2));
        assertEquals(Player.STARTED, sound.players[2].getState());
        assertNotEquals(Player.STARTED, sound.players[1].getState());
        // Index 3 makes play return false, yet player 2 is stopped all the same.
        assertFalse(sound.play(true, 3));
        assertNotEquals(Player.STARTED, sound.players[2].getState());
        assertTrue(sound.play(false, 0));
        assertSame(sound.players[0], Phone.get(sound, "currentPlayer"));
    }

    @Test
    public void stopCurrentStopsThePlayingSound() throws Exception {
        Phone.start();
        SoundPlayer sound = new SoundPlayer();
        // stopCurrent reports true even when nothing is playing yet.
        assertTrue(sound.stopCurrent());
        sound.play(true, 2);
        assertTrue(sound.stopCurrent());
        assertNotEquals(Player.STARTED, sound.players[2].getState());
        assertNull(Phone.get(sound, "currentPlayer"));
    }
}
