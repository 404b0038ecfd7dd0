package com.drarivio.chamber2go;

/**
 * Convenience class for accessing the package-specific constants that we need
 * for use with the underlying "c2dm" support libararies.
 */
public final class Manifest {
	/***
	 * Permissions needed for push messaging to work.
	 */
    public static final class permission {
        /**
         * Package-qualified permission name that the C2DM support code uses for this app.
         */
        public static final String C2D_MESSAGE = 
        	"com.drarivio.chamber2go.westchamber2go.permission.C2D_MESSAGE";
    }

}
