package com.samsung.android.allshare.file;

import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.ServiceProvider;

/**
 * Stand-in for the vendor file service: the file service, with its device finder.
 */
public class FileServiceProvider implements ServiceProvider {
    private final DeviceFinder mDeviceFinder = new DeviceFinder();

    public DeviceFinder getDeviceFinder() {
        return mDeviceFinder;
    }
}
