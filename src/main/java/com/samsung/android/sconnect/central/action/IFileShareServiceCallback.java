/*
 * Binder IPC contract for a one-way notification that the file share service sends to a registered
 * client when a file's transfer state changes. Stub.asInterface returns the local object or a
 * Proxy; the Proxy packs device name, MAC, session id, file path and state as five strings, and
 * Stub.onTransact unpacks them in that same order before calling stateChanged.
 */
package com.samsung.android.sconnect.central.action;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC callback interface of the file share service
 *
 */
public interface IFileShareServiceCallback extends IInterface
{
	/**
	 * Local-side IPC implementation stub
	 */
	public abstract class Stub extends Binder implements IFileShareServiceCallback
	{
	    /**
	     * Interface descriptor
	     */
		private static final String DESCRIPTOR = "com.samsung.android.sconnect.central.action.IFileShareServiceCallback";
		/**
		 * transaction code 1
		 */
		static final int TRANSACTION_stateChanged = 0x00000001;

		/**
		 * Constructor
		 */
		public Stub()
		{
			// Attaching the descriptor lets the service, when in the same process, get this object
			// directly from asInterface instead of a Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IFileShareServiceCallback, creating a proxy if needed
		 * @param obj binder object
		 * @return IFileShareServiceCallback interface, or null if obj is null
		 */
		public static IFileShareServiceCallback asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Without a matching local object the binder belongs to another process, so it is
			// wrapped in a Proxy.
			if (((iin == null) || (!(iin instanceof IFileShareServiceCallback))))
			{
				return new Proxy(obj);
			}
			return (IFileShareServiceCallback) iin;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			
				// No reply is written because the proxy sends this code one-way and passes no
				// reply parcel.
				case TRANSACTION_stateChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					String deviceName = data.readString();
					String mac = data.readString();
					String sessionId = data.readString();
					String fileName = data.readString();
					// Fields are read by position, so changing the write order in the Proxy
					// without changing these reads would shuffle the arguments.
					String state = data.readString();
					this.stateChanged(deviceName, mac, sessionId, fileName, state);
					return true;
				}
			

			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IFileShareServiceCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

            @Override
            public void stateChanged(String deviceName, String mac, String sessionId,
                    String filePath, String state) throws RemoteException
			{
                Parcel data = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(deviceName);
					data.writeString(mac);
					data.writeString(sessionId);
					data.writeString(filePath);
					data.writeString(state);
					// FLAG_ONEWAY returns at once without waiting for the client to handle the
					// call, so exceptions thrown in the client's stateChanged do not reach the
					// caller.
					mRemote.transact(Stub.TRANSACTION_stateChanged, data, null, IBinder.FLAG_ONEWAY);
				}
				finally 
				{
                    // Only the request parcel is recycled, since a one-way call has no reply
                    // parcel.
                    data.recycle();
                }
			}
		}
	}


    /**
     * Called when the transfer state of a file changes (one-way call).
     * 
     */
	public void stateChanged(String deviceName, String mac, String sessionId, String filePath, String state) throws RemoteException;
}
