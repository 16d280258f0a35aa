/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;

    private int blending = 68;
    private boolean depthWrite = true;
    private boolean alphaWrite = true;

    /**
     * Unchecked; M3G rejects unknown modes.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }
}
