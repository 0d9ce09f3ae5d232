/*
 * Binder IPC contract for a file share service with three blocking calls: register a callback,
 * unregister it, and cancel a transfer by device MAC. A client passes the service's IBinder to
 * Stub.asInterface, which returns the local object when it lives in the same process and a Proxy
 * otherwise. Each Proxy method writes the descriptor token and its arguments into a Parcel,
 * transacts with a fixed code, then reads an exception marker and an int result. On the service
 * side, Stub.onTransact reads the same fields in the same order, calls the abstract method, and
 * writes the reply, so both sides must keep the codes and field order in step.
 */
package com.samsung.android.sconnect.central.action;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC interface of the file share service
 *
 */
public interface IFileShareService extends IInterface
{
	/**
	 * Local-side IPC implementation stub
	 */
	public static abstract class Stub extends Binder implements IFileShareService
	{
	    /**
	     * Interface descriptor
	     */
		private static final String DESCRIPTOR = "com.samsung.android.sconnect.central.action.IFileShareService";
		/**
		 * transaction code 1
		 */
		static final int TRANSACTION_registerCallback = 0x00000001;
		/**
		 * transaction code 2
		 */
		static final int TRANSACTION_unregisterCallback = 0x00000002;
		/**
		 * transaction code 3
		 */
		static final int TRANSACTION_cancelTransfer = 0x00000003;

		/**
		 * Constructor
		 */
		public Stub()
		{
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process, so their calls skip parceling.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IFileShareService, creating a proxy if needed
		 * @param obj binder object
		 * @return IFileShareService interface, or null if obj is null
		 */
		public static IFileShareService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A null result or an object of another type means the binder is remote, so calls are
			// wrapped in a Proxy that marshals them.
			if (((iin == null) || (!(iin instanceof IFileShareService))))
			{
				return new Proxy(obj);
			}
			return ((IFileShareService) iin);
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
			
				// INTERFACE_TRANSACTION is the framework's descriptor query; replying with
				// DESCRIPTOR lets callers check which interface they hold.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			
				case TRANSACTION_registerCallback:
				{
					// enforceInterface throws SecurityException when the token written by the
					// proxy does not match, so parcels meant for another interface are rejected.
					data.enforceInterface(DESCRIPTOR);
					// The binder is turned back into a callback object; a null binder gives a null
					// callback, which reaches registerCallback unchanged.
					IFileShareServiceCallback cb = IFileShareServiceCallback.Stub.asInterface(data.readStrongBinder());
					boolean result = this.registerCallback(cb);
					reply.writeNoException();
					// Booleans travel as int 1 or 0; the proxy treats any nonzero value as true.
					reply.writeInt(result?1:0);
					return true;
				}
			
				case TRANSACTION_unregisterCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					IFileShareServiceCallback cb = IFileShareServiceCallback.Stub.asInterface(data.readStrongBinder());
					boolean result = this.unregisterCallback(cb);
					reply.writeNoException();
					reply.writeInt(result?1:0);
					return true;
				}
			
				case TRANSACTION_cancelTransfer:
				{
					data.enforceInterface(DESCRIPTOR);
					String mac = data.readString();
					boolean result = this.cancelTransfer(mac);
					reply.writeNoException();
					reply.writeInt(result?1:0);
					return true;
				}
			

			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IFileShareService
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
            public boolean registerCallback(IFileShareServiceCallback cb) throws RemoteException
			{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
				
				try 
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing here.
					data.writeStrongBinder((cb !=null ? cb.asBinder() : null));
					// Flags 0 makes this a blocking call that waits for the service's reply.
					mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
					// readException rethrows on this side any exception the service wrote in place
					// of the no-exception marker, so it must come before readInt.
					reply.readException();
					int result = reply.readInt();
					return (result==0 ? false : true);  
				}
				finally 
				{
				    // Both parcels come from a shared pool and are returned in finally, even when
				    // transact throws.
				    reply.recycle();
	                data.recycle();				    
				}
			}

            @Override
            public boolean unregisterCallback(IFileShareServiceCallback cb) throws RemoteException
			{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
				
				try 
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder((cb !=null ? cb.asBinder() : null));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
					reply.readException();
					int result = reply.readInt();
					return (result==0 ? false : true); 
				} 
				finally 
				{
                    reply.recycle();
                    data.recycle();                    
                }
			}

            @Override
            public boolean cancelTransfer(String deviceMac) throws RemoteException
			{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
				
				try 
				{
					data.writeInterfaceToken(DESCRIPTOR);
					// A null MAC is written as a null string and read back as null by onTransact.
					data.writeString(deviceMac); 
					mRemote.transact(Stub.TRANSACTION_cancelTransfer, data, reply, 0);
					reply.readException();
					int result = reply.readInt();
					return (result==0 ? false : true); 
				} 
				finally 
				{
                    reply.recycle();
                    data.recycle();                    
                }
			}
		}
	}

    /**
     * registerCallback
     * 
     * @param cb
     *            callback funtions 
     * @return 
     *            regist success or not
     * @throws RemoteException
     */
	public boolean registerCallback(IFileShareServiceCallback cb) throws RemoteException;
	
    /**
     * unregisterCallback
     * 
     * @param cb
     *            callback funtions 
     * @return 
     *            unregist success or not
     * @throws RemoteException
     */
	public boolean unregisterCallback(IFileShareServiceCallback cb) throws RemoteException;
	
	/**
     * cancelTransfer
     * 
     * @param deviceMac
     *            device mac
     * @return 
     *            cancel  success or not
     * @throws RemoteException
     */
	public boolean cancelTransfer(String deviceMac) throws RemoteException;
}
