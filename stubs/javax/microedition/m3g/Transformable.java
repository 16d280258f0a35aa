/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float[] translation = {0.0F, 0.0F, 0.0F};
    private float[] scale = {1.0F, 1.0F, 1.0F};
    private Transform orientation = new Transform();
    private Transform transform = new Transform();

    void copyState() {
        translation = (float[]) translation.clone();
        scale = (float[]) scale.clone();
        Transform o = new Transform();
        o.set(orientation);
        orientation = o;
        Transform t = new Transform();
        t.set(transform);
        transform = t;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        scale[0] *= sx;
        scale[1] *= sy;
        scale[2] *= sz;
    }

    /**
     * A zero-length axis with a nonzero angle leaves the orientation as identity here, where M3G
     * throws IllegalArgumentException. postRotate below likewise does nothing in that case.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    /** translation * orientation * scale * transform */
    public void getCompositeTransform(Transform composite) {
        composite.setIdentity();
        composite.m[3] = translation[0];
        composite.m[7] = translation[1];
        composite.m[11] = translation[2];
        composite.postMultiply(orientation);
        composite.postScale(scale[0], scale[1], scale[2]);
        composite.postMultiply(transform);
    }
}
