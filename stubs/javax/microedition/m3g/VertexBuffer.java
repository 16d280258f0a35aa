/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray normals;
    private VertexArray colors;
    private int defaultColor = 0xFFFFFFFF;
    private VertexArray[] texCoords = new VertexArray[2];
    private float[] texCoordScale = new float[2];
    private float[][] texCoordBias = new float[2][];

    void copyState() {
        texCoords = (VertexArray[]) texCoords.clone();
        texCoordScale = (float[]) texCoordScale.clone();
        texCoordBias = (float[][]) texCoordBias.clone();
    }

    Object3D[] references() {
        return new Object3D[] {normals, colors, texCoords[0], texCoords[1]};
    }

    public VertexArray getNormals() {
        return normals;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    /**
     * Only indices 0 and 1 fit the arrays here; in M3G the count depends on the device.
     */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        texCoordBias[index] = bias;
    }
}
