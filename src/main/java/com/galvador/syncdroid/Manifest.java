/*
 * Holds the custom permission name as a string constant that code can reference.
 */
package com.galvador.syncdroid;

public final class Manifest {
    public static final class permission {
        public static final String TT_PERMISSION="com.galvador.syncdroid.permission.TT_PERMISSION";
    }
}
