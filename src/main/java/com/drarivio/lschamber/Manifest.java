/*
 * Groups the package's custom permission names as string constants for code to reference.
 */
package com.drarivio.lschamber;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.drarivio.lschamber.permission.C2D_MESSAGE";
        public static final String InternalActivity="com.drarivio.lschamber.permission.InternalActivity";
    }
}
