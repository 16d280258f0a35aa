/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private int[] viewport = new int[4];
    private Camera camera;
    private Transform cameraTransform;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Takes any object, even a second bind; M3G throws there.
     */
    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    /** Draws nothing: there is no renderer. */
    public void render(World world) {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void resetLights() {
    }
}
