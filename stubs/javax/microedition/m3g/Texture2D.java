/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;

    private Image2D image;
    private int blending = 227;
    private int levelFilter;
    private int imageFilter;

    /**
     * Unchecked; M3G rejects null images and non-power-of-two sizes.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    Object3D[] references() {
        return new Object3D[] {image};
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public Image2D getImage() {
        return image;
    }
}
