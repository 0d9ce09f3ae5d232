package com.samsung.android.allshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.file.FileServiceProvider;

/**
 * Stand-in for the vendor file service: hands out the file service provider. Only the file service
 * exists here, so every request gets one, answered on the main thread.
 */
public class ServiceConnector {
    public enum ServiceState {
        ENABLED
    }

    public interface IServiceConnectEventListener {
        void onCreated(ServiceProvider provider, ServiceState state);

        void onDeleted(ServiceProvider provider);
    }

    public static void createServiceProvider(Context context,
            final IServiceConnectEventListener listener, String serviceType) {
        final FileServiceProvider provider = new FileServiceProvider();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCreated(provider, ServiceState.ENABLED);
            }
        });
    }

    /** Releases the provider: its device finder reports nothing more. */
    public static void deleteServiceProvider(ServiceProvider provider) {
        if (provider instanceof FileServiceProvider) {
            ((FileServiceProvider) provider).getDeviceFinder().release();
        }
    }
}
