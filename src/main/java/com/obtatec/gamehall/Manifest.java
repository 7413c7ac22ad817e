/*
 * Holds one permission-name string constant inside a nested static class, read statically without
 * creating any instance.
 */
package com.obtatec.gamehall;

/** 
 * 
 * This class is for defining customizable permission. There is no need to create an instance of this class. 
 */
public final class Manifest {
    public static final class permission {
        public static final String PAYMENT_BROADCAST_PERMISSION = "com.obtatec.gamehall.PAYMENT_BROADCAST_PERMISSION";
    }
}
