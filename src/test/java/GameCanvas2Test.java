/*
 * Drives the menu canvas with Phone key presses to check two things: the player-name editor's
 * character cycle, and which equipment slot each shop purchase fills.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCanvas2Test {

    private static final int UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, SELECT = Phone.SELECT,
            LEFT_SOFT = Phone.LEFT_SOFT;

    @Test
    public void nameEditorCyclesSpaceDigitsAndLettersBothWays() throws Exception {
        Phone phone = Phone.start();
        // This path opens Options and then the player-name screen; six RIGHT presses move the
        // cursor to character 6.
        phone.press(DOWN, DOWN, SELECT, DOWN, DOWN, DOWN, SELECT);
        phone.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        // The array is read once; later checks still see each edit because the editor writes into
        // this same array.
        String[] chars = (String[]) Phone.get(phone.screen(), "playerNameChars");
        assertEquals(" ", chars[6]);
        // The cycle runs space, 0 to 9, A to Z, and wraps in both directions.
        phone.press(DOWN);
        assertEquals("0", chars[6]);
        phone.press(UP, UP);
        assertEquals("Z", chars[6]);
        phone.press(DOWN);
        assertEquals(" ", chars[6]);
        for (int i = 0; i < 10; i++) {
            phone.press(DOWN);
        }
        assertEquals("9", chars[6]);
        phone.press(DOWN);
        assertEquals("A", chars[6]);
        phone.press(UP);
        assertEquals("9", chars[6]);
    }

    @Test
    public void shopFillsTheSlotOfEachItemRange() throws Exception {
        Phone phone = Phone.start();
        GeopodMIDlet midlet = phone.midlet;
        midlet.score = 10000;
        phone.press(SELECT, DOWN, DOWN, SELECT, LEFT_SOFT);
        for (int i = 0; i < 8; i++) {
            phone.press(RIGHT);
        }
        int[][] expected = { // podSlot, boostSlot, engineSlot, armourSlot after buying items 8..14
            {8, -1, -1, -1}, {8, 9, -1, -1}, {8, 10, -1, -1}, {8, 10, 11, -1},
            {8, 10, 12, -1}, {8, 10, 12, 13}, {8, 10, 12, 14}};
        for (int item = 8; item <= 14; item++) {
            // LEFT_SOFT buys, SELECT closes the popup and RIGHT moves on. Item 8 fills podSlot, 9
            // and 10 boostSlot, 11 and 12 engineSlot, 13 and 14 armourSlot, with a later item
            // replacing an earlier one.
            phone.press(LEFT_SOFT, SELECT, RIGHT);
            int[] slots = {midlet.podSlot, midlet.boostSlot, midlet.engineSlot, midlet.armourSlot};
            assertEquals("item " + item, java.util.Arrays.toString(expected[item - 8]), java.util.Arrays.toString(slots));
        }
    }
}
