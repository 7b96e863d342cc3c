/*
 * Exposes a single custom permission name as a string constant.
 */
package com.belbetix.mmg;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belbetix.mmcontracts.permission.C2D_MESSAGE";
    }
}
