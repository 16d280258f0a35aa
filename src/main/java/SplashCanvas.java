/*
 * Runs a full-screen splash sequence on its own maximum-priority thread. Over 44 frames, three
 * images appear in turn under a black overlay whose alpha steps through fadeColors: the first
 * fades in and out, then the second, then the third fades in. Frames advance about every 45 ms,
 * with pauses at set frames. A key press jumps to the end, and however the loop ends, the image is
 * released and the menu is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas
        implements Runnable
{

    private GeopodMIDlet midlet;
    private int frame;
    private long startTime;
    private Image splashImage;
    /**
     * Overlay colours run from opaque to fully transparent black, with alpha dropping 32 at each
     * step.
     */
    private int fadeColors[] = {
            0xFF000000,
            0xDF000000,
            0xBF000000,
            0x9F000000,
            0x7F000000,
            0x5F000000,
            0x3F000000,
            0x1F000000,
            0x00000000
    };

    public SplashCanvas(GeopodMIDlet midlet)
    {
        super(false);
        frame = 0;
        startTime = 0L;
        this.midlet = midlet;
        setFullScreenMode(true);
        loadSplash("/2d_images/seclub.png");
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void loadSplash(String path)
    {
        try
        {
            splashImage = GeopodMIDlet.loadImage(path);
        }
        catch(Exception exception) { }
    }

    private void drawFrame(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 208);
        int fadeColor = 0;
        // Frames 0-8 use indices 0 to 8 (fade in) and frames 9-17 use 8 to 0 (fade out), and
        // likewise through 44; frame 12, for example, uses index 5.
        if(frame < 9)
            fadeColor = fadeColors[frame];
        else
        if(frame < 18)
            fadeColor = fadeColors[(18 - frame) - 1];
        else
        if(frame < 27)
            fadeColor = fadeColors[frame - 18];
        else
        if(frame < 36)
            fadeColor = fadeColors[(36 - frame) - 1];
        else
        if(frame < 45)
            fadeColor = fadeColors[frame - 36];
        else
            fadeColor = fadeColors[0];
        // Images change at frames 18 and 36, where the overlay index is 0 and fully opaque, so the
        // swap is hidden.
        if(frame == 18)
            loadSplash("/2d_images/logo_gamelion.png");
        if(frame == 36)
            loadSplash("/2d_images/logo_geopod.png");
        graphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(fadeColor);
        fillScreen(graphics, fadeColor);
        GeopodMIDlet.letterFont.drawText(graphics, "SKIP", 175, 207, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static void fillScreen(Graphics graphics, int c)
    {
        // Graphics colours ignore the alpha byte, so the translucent overlay is drawn by tiling a
        // 16 x 16 alpha image, 11 columns by 13 rows, over 176 x 208.
        int[] pixels = new int[256];
        for(int index = 0; index < 256; index++)
        {
            pixels[index] = c;
        }

        Image tile = Image.createRGBImage(pixels, 16, 16, true);

        for(int column = 0; 16 * column < 176; column++)
        {
            for(int row = 0; 16 * row < 208; row++)
            {
                graphics.drawImage(tile, 16 * column, 16 * row, 0);
            }
        }
    }

    private static void sleep(int milliseconds)
    {
        long start = System.currentTimeMillis();

        // Busy-waits rather than sleeping, keeping this thread running for the whole interval.
        while(System.currentTimeMillis() < start + (long)milliseconds)
        {
        }

    }

    private void releaseSplash()
    {
        splashImage = null;

        try
        {
            Thread.yield();
        }
        catch(Exception e)
        {
        }

    }

    public final void run()
    {
        try
        {
            Graphics graphics = getGraphics();
            startTime = System.currentTimeMillis();

            while(frame < 44)
            {
                drawFrame(graphics);
                flushGraphics();

                // Frame k advances only after k*2000/44 ms; after each sleep the start time is
                // moved on so that the schedule resumes at the current frame.
                if(System.currentTimeMillis() - startTime >= (long)(frame * 2000) / 44L)
                {
                    synchronized(this)
                    {
                        frame++;
                    }
                }

                // The last drawn frame stays on screen during each pause: frame 0's opaque black
                // for 300 ms, and the fully uncovered image for a second at frames 9 and 27. The
                // reset start time lets the next check advance at once, so each pause happens
                // once.
                if(frame == 1)
                {
                    sleep(300);
                    startTime = System.currentTimeMillis() - (long)(frame * 2000) / 44L;
                }

                if(frame == 9 || frame == 27)
                {
                    sleep(1000);
                    startTime = System.currentTimeMillis() - (long)(frame * 2000) / 44L;
                }
            }

            releaseSplash();
            midlet.showMenu();
        }
        catch(Exception e)
        {
            releaseSplash();
            midlet.showMenu();
        }
    }

    public final void hideNotify()
    {
        GeopodMIDlet.debugMode = true;
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // Setting 44 ends the run loop at its next check; synchronized with the loop's increment,
        // the frame never stays below 44 afterwards.
        frame = 44;
    }
}
