package com.samsung.android.allshare;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.file.FileReceiver;

import java.util.ArrayList;

/**
 * Stand-in for the vendor file service: finds the file receivers on the Wi-Fi Direct link. The
 * link holds the receivers that the host (a test or the start) puts on it with putOnNetwork and
 * takes off with takeOffNetwork. Finders with a listener report each change on the main thread.
 */
public class DeviceFinder {
    private static final ArrayList<Device> sNetwork = new ArrayList<Device>();
    private static final ArrayList<DeviceFinder> sFinders = new ArrayList<DeviceFinder>();

    private volatile IDeviceFinderEventListener mListener = null;

    public interface IDeviceFinderEventListener {
        void onDeviceAdded(Device.DeviceType deviceType, Device device, ERROR err);

        void onDeviceRemoved(Device.DeviceType deviceType, Device device, ERROR err);
    }

    public static void putOnNetwork(FileReceiver receiver) {
        synchronized (sNetwork) {
            if (!sNetwork.contains(receiver)) {
                sNetwork.add(receiver);
                for (DeviceFinder finder : sFinders) {
                    finder.report(receiver, true);
                }
            }
        }
    }

    public static void takeOffNetwork(FileReceiver receiver) {
        synchronized (sNetwork) {
            if (sNetwork.remove(receiver)) {
                for (DeviceFinder finder : sFinders) {
                    finder.report(receiver, false);
                }
            }
        }
    }

    public ArrayList<Device> getDevices(Device.DeviceType deviceType) {
        synchronized (sNetwork) {
            return new ArrayList<Device>(sNetwork);
        }
    }

    public void setDeviceFinderEventListener(Device.DeviceType deviceType,
            IDeviceFinderEventListener listener) {
        synchronized (sNetwork) {
            mListener = listener;
            sFinders.remove(this);
            if (listener != null) {
                sFinders.add(this);
            }
        }
    }

    /** Searches the link again: each receiver on it is reported to the listener as added. */
    public void refresh() {
        for (Device device : getDevices(Device.DeviceType.DEVICE_FILERECEIVER)) {
            report(device, true);
        }
    }

    /** After this the finder reports nothing more, not even what was already on its way. */
    void release() {
        setDeviceFinderEventListener(Device.DeviceType.DEVICE_FILERECEIVER, null);
    }

    private void report(final Device device, final boolean added) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IDeviceFinderEventListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (added) {
                    listener.onDeviceAdded(Device.DeviceType.DEVICE_FILERECEIVER, device, ERROR.SUCCESS);
                } else {
                    listener.onDeviceRemoved(Device.DeviceType.DEVICE_FILERECEIVER, device, ERROR.SUCCESS);
                }
            }
        });
    }
}
