/*
 * Stand-in for the M3G API (JSR-184, javax.microedition.m3g): no registry serves it. Written from
 * the game's calls, with only the members it uses; it draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** The objects this one refers to; nulls are skipped. */
    Object3D[] references() {
        return new Object3D[0];
    }

    /** Returns the number of references, and fills the array when one is given. */
    public int getReferences(Object3D[] references) {
        // A too short array throws ArrayIndexOutOfBoundsException here; M3G throws
        // IllegalArgumentException.
        Object3D[] own = references();
        int count = 0;
        for (int i = 0; i < own.length; i++) {
            if (own[i] != null) {
                if (references != null) {
                    references[count] = own[i];
                }
                count++;
            }
        }
        return count;
    }

    /** This object or the first one with the id among what it refers to, depth first. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] own = references();
        for (int i = 0; i < own.length; i++) {
            Object3D found = own[i] == null ? null : own[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.copyState();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Called on a fresh copy so that it owns its mutable state. */
    void copyState() {
    }

    /** There are no animation tracks here, so nothing changes. */
    public int animate(int time) {
        return 0;
    }
}
