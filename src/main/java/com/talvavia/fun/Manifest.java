/*
 * Holds the app's custom push-receive permission name as a string constant.
 */
package com.talvavia.fun;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.talvavia.fun.permission.MIPUSH_RECEIVE";
    }
}
