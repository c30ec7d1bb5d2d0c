/*
 * Holds the package-scoped C2D_MESSAGE permission name as a compile-time constant.
 */
package it.seltator.slitheringsnakes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.seltator.slitheringsnakes.permission.C2D_MESSAGE";
    }
}
