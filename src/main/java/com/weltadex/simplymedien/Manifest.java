/*
 * Holds permission name strings; C2D_MESSAGE is prefixed with this package, while INTERNAL keeps a
 * com.weltadex.news name.
 */
package com.weltadex.simplymedien;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weltadex.simplymedien.permission.C2D_MESSAGE";
        public static final String INTERNAL = "com.weltadex.news.permission.INTERNAL";
    }
}
