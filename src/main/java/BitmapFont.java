/*
 * Draws text in a proportional bitmap font cut from one image whose glyphs are stacked in
 * equal-height cells, one per character from code 32 upward. The constructor sizes a cell from the
 * image height and glyph count. buildGlyphs then finds each cell's leftmost and rightmost
 * non-background columns and cuts the cells into separate images. drawText sums those ink widths
 * for alignment and places each glyph so its ink follows the previous one; drawTime formats a
 * millisecond count for drawText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private int[][] glyphRanges;

    public Image sourceImage = null;

    private Image[] glyphImages;

    public int cellWidth;

    public int cellHeight;

    public int glyphCount = 91;

    private boolean compact;

    public BitmapFont(String fileName, boolean compact) {
        try {
            this.compact = compact;
            this.glyphCount = 91;
            if (compact) {
                this.glyphCount = 59;
            }

            this.glyphImages = new Image[this.glyphCount];
            this.glyphRanges = new int[this.glyphCount][2];
            // If the image cannot be loaded, loadImage returns null and the next line throws; the
            // empty catch leaves the font without glyphs, so later drawText calls fail inside
            // their own catch and draw nothing.
            this.sourceImage = loadImage("/" + fileName);
            this.cellWidth = this.sourceImage.getWidth();
            // Example: a 1092-pixel-tall strip with 91 glyphs gives 12-pixel cells; any leftover
            // rows at the bottom are ignored.
            this.cellHeight = this.sourceImage.getHeight() / this.glyphCount;
            this.buildGlyphs();
        }catch(Throwable t){

        }
    }

    private void buildGlyphs() {
        int[] pixels = new int[this.sourceImage.getWidth() * this.sourceImage.getHeight()];
        // Cell 0, the space, has no ink to measure, so it gets a fixed range and an advance of
        // cellWidth / 2 + 1.
        this.glyphRanges[0][0] = 0;
        this.glyphRanges[0][1] = this.cellWidth / 2;
        this.sourceImage.getRGB(pixels, 0, this.sourceImage.getWidth(), 0, 0, this.sourceImage.getWidth(), this.sourceImage.getHeight());
        this.sourceImage.getRGB(pixels, 0, 1, 0, 0, 1, 1);
        // Alpha of the top-left pixel is taken as the background
        int backgroundAlpha = pixels[0] & -16777216;

        for(int glyph = 1; glyph < this.glyphCount; ++glyph) {
            // Starting left at cellWidth and right at 0 lets any ink column tighten both; a blank
            // cell keeps them, giving an advance of 1 - cellWidth.
            int left = this.cellWidth;
            int right = 0;

            for(int row = 0; row < this.cellHeight; ++row) {
                for(int column = 0; column < this.cellWidth; ++column) {
                    if ((pixels[glyph * this.cellHeight * this.cellWidth + row * this.cellWidth + column] & -16777216) != backgroundAlpha) {
                        if (column < left) {
                            left = column;
                        }

                        if (column > right) {
                            right = column;
                        }
                    }
                }
            }

            this.glyphRanges[glyph][0] = left;
            this.glyphRanges[glyph][1] = right;
        }

        for(int glyph = 0; glyph < this.glyphCount; ++glyph) {
            this.glyphImages[glyph] = Image.createImage(this.sourceImage, 0, glyph * this.cellHeight, this.cellWidth, this.cellHeight,0);
        }

        // Once the glyphs are cut the strip is dropped, so the public sourceImage field reads null
        // after construction.
        this.sourceImage = null;
    }

    private int textWidth(byte[] text) {
        int width = 0;

        for(int index = 0; index < text.length; ++index) {
            width += this.glyphAdvance(text[index]);
        }

        return width;
    }

    private int glyphAdvance(byte character) {
        int glyph = character - 32;
        // In compact mode codes 91 and up reuse the cell 32 places lower: 'a' (97) gives glyph 65,
        // then 33, the cell of 'A'.
        if (this.compact && glyph >= 59) {
            glyph -= 32;
        }

        return this.glyphRanges[glyph][1] - this.glyphRanges[glyph][0] + 1;
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {

        try {
            // textWidth measures every byte before anything is drawn, so a character outside the
            // cell range throws there and the catch leaves the whole string undrawn.
            byte[] bytes = text.getBytes();
            int[] offsets = this.alignOffsets(this.textWidth(bytes), anchor);
            int advance = 0;

            for(int index = 0; index < bytes.length; ++index) {
                int glyph = bytes[index] - 32;
                if (this.compact && glyph >= 59) {
                    glyph -= 32;
                }


                // Each cell is drawn shifted left by its blank columns, so its ink starts at the
                // advance.
                graphics.drawImage(this.glyphImages[glyph], x + advance - offsets[0] - this.glyphRanges[glyph][0], y - offsets[1], Graphics.LEFT | Graphics.TOP);
                advance += this.glyphAdvance(bytes[index]);
            }




        }catch(Throwable t){

        }
    }

    public final void drawTime(Graphics graphics, long millis, int x, int y, int anchor) {
        long fraction = millis % 1000L;
        long seconds = millis / 1000L;
        long minutes = seconds / 60L;
        // This is the tens digit of the seconds within the minute: 83456 ms gives 83 s, minute 1,
        // tens 8 - 6 = 2, units 3, text "1: 23. 456".
        long secondTens = seconds / 10L - minutes * 6L;
        long secondUnits = seconds % 10L;
        String text = null;
        // The fraction is padded to three digits: 7 gives ". 007", 45 gives ". 045".
        if (fraction < 10L) {
            text = minutes + ": " + secondTens + secondUnits + ". 00" + fraction;
        } else if (fraction < 100L) {
            text = minutes + ": " + secondTens + secondUnits + ". 0" + fraction;
        } else {
            text = minutes + ": " + secondTens + secondUnits + ". " + fraction;
        }

        this.drawText(graphics, text, x, y, anchor);
    }

    /**
     * Returns how far left and up the text is moved from (x, y); bottom anchors move it up by one
     * cell, since a line is one cell tall.
     */
    private int[] alignOffsets(int width, int anchor) {
        int[] offsets = new int[2];
        // An anchor not listed below gives no offset.
        switch(anchor) {
            case Graphics.TOP | Graphics.LEFT:
                offsets[0] = 0;
                offsets[1] = 0;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                offsets[0] = width;
                offsets[1] = 0;
                break;
            case Graphics.TOP | Graphics.HCENTER:

                offsets[0] = width / 2;
                offsets[1] = 0;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                offsets[0] = 0;
                offsets[1] = this.cellHeight;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:

                offsets[0] = width / 2;
                offsets[1] = this.cellHeight;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:

                offsets[0] = width;
                offsets[1] = this.cellHeight;
        }
        return offsets;
    }
    private static Image loadImage(String path)
    {
        Image image = null;

        try
        {
            image = Image.createImage(path);
        }
        catch (Exception e)
        {
            image = null;
        }

        return image;
    }
}
