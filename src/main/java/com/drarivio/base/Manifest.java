/*
 * Holds one permission name constant, nested under a permission class.
 */
package com.drarivio.base;

public final class Manifest {
	
    public static final class permission {
    	
    	
    	public static final String C2D_MESSAGE = "com.drarivio.c2dmsupport.permission.C2D_MESSAGE";
    	
    	
    }
    
}
