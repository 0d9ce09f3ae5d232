/*
 * Exposes the service-start permission name as a string constant in a nested class.
 */
package com.samsung.android.app.FileShareClient;

public final class Manifest {
    public static final class permission {
        public static final String SERVICE_START = "com.samsung.android.app.fileshareclient.permission.SERVICE_START";
    }
}
