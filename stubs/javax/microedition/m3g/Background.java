/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    private int modeX = BORDER;
    private int modeY = BORDER;
    private int color;
    private boolean colorClear = true;
    private Image2D image;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    Object3D[] references() {
        return new Object3D[] {image};
    }

    /**
     * Any mode is kept; M3G throws unless each is BORDER or REPEAT.
     */
    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }
}
