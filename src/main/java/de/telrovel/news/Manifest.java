/*
 * Holds permission name strings; C2D_MESSAGE is prefixed with this package, while INTERNAL keeps a
 * com.weltadex.news name.
 */
package de.telrovel.news;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.telrovel.news.permission.C2D_MESSAGE";
        public static final String INTERNAL = "com.weltadex.news.permission.INTERNAL";
    }
}
