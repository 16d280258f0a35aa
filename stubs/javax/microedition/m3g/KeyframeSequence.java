/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

    public static final int LOOP = 193;

    private int repeatMode = 192;

    /**
     * Unchecked, unlike M3G.
     */
    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }
}
