/*
 * Constant holder for one permission name string used by push messaging.
 */
package com.pridemex.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelsalor.abysslord.google.permission.C2D_MESSAGE";
    }
}
