/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    public static final int NONE = 144;
    public static final int ORIGIN = 145;
    public static final int Z_AXIS = 148;

    private boolean renderingEnabled = true;
    private Node zReference;
    private int zTarget = NONE;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /** Only the Z axis is aligned here; the Y settings are not used. */
    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        this.zReference = zRef;
        this.zTarget = zTarget;
    }

    /**
     * With a Z target of ORIGIN (145), turns this node by the shortest arc so that its Z axis
     * points at the reference's origin; NONE (144) leaves it as it is. Positions are taken as
     * translations in one shared space.
     */
    public void align(Node reference) {
        // Only this node turns; M3G's align also aligns every node below it.
        if (zTarget != ORIGIN || zReference == null) {
            return;
        }
        float[] from = new float[3];
        float[] to = new float[3];
        getTranslation(from);
        zReference.getTranslation(to);
        float dx = to[0] - from[0];
        float dy = to[1] - from[1];
        float dz = to[2] - from[2];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0.0F) {
            return;
        }
        // Axis (0, 0, 1) x d and the angle between them.
        float angle = (float) Math.toDegrees(Math.acos(Math.max(-1.0F, Math.min(1.0F, dz / length))));
        if (dx == 0.0F && dy == 0.0F) {
            setOrientation(angle, 1.0F, 0.0F, 0.0F);
        } else {
            setOrientation(angle, -dy, dx, 0.0F);
        }
    }
}
