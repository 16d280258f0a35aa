/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node {

    private VertexBuffer vertexBuffer;
    /**
     * Always empty here: no submeshes, and every index throws, unlike M3G.
     */
    private IndexBuffer[] indexBuffers = new IndexBuffer[0];
    private Appearance[] appearances = new Appearance[0];

    void copyState() {
        super.copyState();
        indexBuffers = (IndexBuffer[]) indexBuffers.clone();
        appearances = (Appearance[]) appearances.clone();
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[1 + indexBuffers.length + appearances.length];
        refs[0] = vertexBuffer;
        System.arraycopy(indexBuffers, 0, refs, 1, indexBuffers.length);
        System.arraycopy(appearances, 0, refs, 1 + indexBuffers.length, appearances.length);
        return refs;
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return indexBuffers[index];
    }
}
