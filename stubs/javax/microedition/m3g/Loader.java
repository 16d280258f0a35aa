/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {

    /** There is no M3G file reader here, and no scene file ships: every load fails. */
    public static Object3D[] load(String name) throws IOException {
        throw new IOException("no M3G reader in the stand-in, cannot load " + name);
    }
}
