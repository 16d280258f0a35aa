/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class World extends Group {

    private Camera activeCamera;
    private Background background;

    Object3D[] references() {
        Object3D[] children = super.references();
        Object3D[] refs = new Object3D[children.length + 2];
        System.arraycopy(children, 0, refs, 0, children.length);
        refs[children.length] = activeCamera;
        refs[children.length + 1] = background;
        return refs;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
