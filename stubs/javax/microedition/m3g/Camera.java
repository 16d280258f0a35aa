/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    private float fovy;
    private float aspect;
    private float near;
    private float far;
    private boolean perspective;

    /**
     * Unchecked here; M3G throws for nonpositive near, far or aspect.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
        this.perspective = true;
    }

    /** Fills the projection matrix; returns PERSPECTIVE (50), or GENERIC (48) for identity. */
    public int getProjection(Transform transform) {
        transform.setIdentity();
        if (!perspective) {
            return 48;
        }
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy / 2.0F)));
        transform.set(new float[] {
            h / aspect, 0.0F, 0.0F, 0.0F,
            0.0F, h, 0.0F, 0.0F,
            0.0F, 0.0F, -(far + near) / (far - near), -2.0F * far * near / (far - near),
            0.0F, 0.0F, -1.0F, 0.0F});
        return 50;
    }
}
