package com.samsung.android.allshare;

import java.util.UUID;

/**
 * Stand-in for the vendor file service: a device on the Wi-Fi Direct link, as DeviceFinder
 * reports it.
 */
public abstract class Device {
    public enum DeviceType {
        DEVICE_FILERECEIVER
    }

    public enum DeviceDomain {
        MY_DEVICE,
        REMOTE_DEVICE
    }

    private final String mId = UUID.randomUUID().toString();
    private final String mName;
    private final String mIpAddress;
    private final String mP2pMacAddress;

    protected Device(String name, String ipAddress, String p2pMacAddress) {
        mName = name;
        mIpAddress = ipAddress;
        mP2pMacAddress = p2pMacAddress;
    }

    public String getName() {
        return mName;
    }

    public String getID() {
        return mId;
    }

    public String getIPAddress() {
        return mIpAddress;
    }

    public String getP2pMacAddress() {
        return mP2pMacAddress;
    }

    /** Every device here was put on the link by the host, so none of them is this device. */
    public DeviceDomain getDeviceDomain() {
        return DeviceDomain.REMOTE_DEVICE;
    }
}
