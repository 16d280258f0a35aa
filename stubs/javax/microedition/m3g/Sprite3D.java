/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private boolean scaled;
    private Image2D image;
    private Appearance appearance;

    /**
     * A null image is kept; M3G throws NullPointerException.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    Object3D[] references() {
        return new Object3D[] {image, appearance};
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
