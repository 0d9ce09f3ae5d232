/*
 * Exercises the AIDL stubs and proxies of IFileShareService and IFileShareServiceCallback. When
 * built as remote, RemoteService and RemoteCallback return null from queryLocalInterface. That
 * makes Stub.asInterface wrap them in a proxy, so every call is marshalled through Parcels and
 * Binder.transact rather than made directly. The service records each argument it receives, and
 * registerCallback calls the callback back at once, so a single registration checks both
 * directions.
 */
package com.samsung.android.sconnect.central.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileShareServiceBinderTest {

    /** A callback that, when remote, is like one in another process: reachable only through transactions. */
    static class RemoteCallback extends IFileShareServiceCallback.Stub {
        /**
         * Each stateChanged call is kept as its five strings, in argument order.
         */
        final List<String[]> calls = new ArrayList<String[]>();
        final boolean remote;

        RemoteCallback(boolean remote) {
            this.remote = remote;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // AIDL's asInterface returns the object itself only when queryLocalInterface finds it.
            // Returning null makes it build a proxy instead.
            return remote ? null : super.queryLocalInterface(descriptor);
        }

        @Override
        public void stateChanged(String deviceName, String mac, String sessionId, String filePath, String state) {
            calls.add(new String[] {deviceName, mac, sessionId, filePath, state});
        }
    }

    /** A service that, when remote, is like one in another process: it sees its arguments after they crossed a Parcel. */
    static class RemoteService extends IFileShareService.Stub {
        /**
         * Holds, in call order, each callback or MAC argument as it arrived after unmarshalling.
         */
        final List<Object> calls = new ArrayList<Object>();
        final boolean remote;

        RemoteService(boolean remote) {
            this.remote = remote;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return remote ? null : super.queryLocalInterface(descriptor);
        }

        @Override
        public boolean registerCallback(IFileShareServiceCallback cb) throws RemoteException {
            calls.add(cb);
            // Binder.transact on a Binder in this process runs onTransact on the calling thread.
            // So this call has reached callback.calls by the time the proxy's registerCallback
            // returns.
            cb.stateChanged("Peer", "02:11:22:33:44:55", "s1", "/sdcard/a.jpg", "STATUS_STARTED");
            return true;
        }

        @Override
        public boolean unregisterCallback(IFileShareServiceCallback cb) {
            calls.add(cb);
            return false;
        }

        @Override
        public boolean cancelTransfer(String deviceMac) {
            calls.add(deviceMac);
            return true;
        }
    }

    @Test
    public void callsCrossTheBinderBothWays() throws RemoteException {
        RemoteService service = new RemoteService(true);
        RemoteCallback callback = new RemoteCallback(true);
        // The proxy is a new object, but asBinder gives back the service it wraps.
        IFileShareService proxy = IFileShareService.Stub.asInterface(service);
        assertNotSame(service, proxy);
        assertSame(service, proxy.asBinder());

        assertTrue(proxy.registerCallback(callback));
        // The callback arrived as a binder, so the service holds a fresh proxy over the same
        // binder, not the original object.
        IFileShareServiceCallback seen = (IFileShareServiceCallback) service.calls.get(0);
        assertNotSame(callback, seen);
        assertSame(callback, seen.asBinder());
        assertEquals(1, callback.calls.size());
        assertArrayEquals(new String[] {"Peer", "02:11:22:33:44:55", "s1", "/sdcard/a.jpg", "STATUS_STARTED"},
                callback.calls.get(0));

        // The service's false must come back through the reply parcel, and the service's second
        // recorded call must wrap the same callback binder.
        assertFalse(proxy.unregisterCallback(callback));
        assertSame(callback, ((IFileShareServiceCallback) service.calls.get(1)).asBinder());
        assertTrue(proxy.cancelTransfer("02:11:22:33:44:55"));
        assertEquals("02:11:22:33:44:55", service.calls.get(2));
    }

    @Test
    public void asInterfaceHandsBackLocalObjectsAndNulls() throws RemoteException {
        // Built as local, queryLocalInterface finds the object, so asInterface hands the same
        // instance back and no proxy is made.
        RemoteService local = new RemoteService(false);
        RemoteCallback localCallback = new RemoteCallback(false);
        assertSame(local, IFileShareService.Stub.asInterface(local));
        assertSame(localCallback, IFileShareServiceCallback.Stub.asInterface(localCallback));
        assertNull(IFileShareService.Stub.asInterface(null));
        assertNull(IFileShareServiceCallback.Stub.asInterface(null));

        // A null callback crosses a real transaction as null.
        RemoteService remote = new RemoteService(true);
        // The service body ran, since calls gets exactly one entry, and the null returned to it
        // crossed back as the false result.
        assertFalse(IFileShareService.Stub.asInterface(remote).unregisterCallback(null));
        assertEquals(1, remote.calls.size());
        assertNull(remote.calls.get(0));
    }
}
