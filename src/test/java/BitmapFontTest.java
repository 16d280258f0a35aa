/*
 * Draws text in a compact BitmapFont onto a black image, then reads row 0 back to find which
 * columns received ink.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {

    @Test
    public void eachGlyphStartsWithItsInkAtTheAdvance() throws Exception {
        Phone.start();
        // A compact font of 4x2 cells: "!" has ink in column 2 of its cell only, so it advances by 1.
        BitmapFont font = new BitmapFont("test_font.png", true);
        Image screen = Image.createImage(20, 2);
        Graphics graphics = screen.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 20, 2);
        font.drawText(graphics, "!!", 10, 0, Graphics.LEFT | Graphics.TOP);
        int[] row = new int[20];
        screen.getRGB(row, 0, 20, 0, 0, 20, 1);
        StringBuffer ink = new StringBuffer();
        for (int x = 0; x < 20; x++) {
            // Alpha is masked off, so any non-black colour counts as ink.
            if ((row[x] & 0xFFFFFF) != 0) {
                ink.append(x).append(' ');
            }
        }
        // Ink at 10 and 11 means the two blank columns before each glyph's ink add no offset, and
        // each "!" moves the pen by 1.
        assertEquals("10 11 ", ink.toString());
    }
}
