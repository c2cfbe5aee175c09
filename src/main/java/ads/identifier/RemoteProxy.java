/*
 * Shared plumbing for Binder client proxies. newRequestParcel starts a request with the descriptor
 * as interface token, and transact sends it and hands back the reply for the caller to read and
 * recycle.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
	
	private final IBinder binder;
	private final String descriptor;

	protected RemoteProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return this.binder;
	}

	protected final Parcel newRequestParcel() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(this.descriptor);
		return data;
	}

	protected final Parcel transact(int type, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		
		try {
			// Flag 0 makes a two-way call, and readException rethrows any exception the service
			// wrote into the reply.
			this.binder.transact(type, data, reply, 0);
			reply.readException();
		}
		catch(RuntimeException exception) {
			reply.recycle();
			
			throw exception;
		}
		finally {
			// The request is recycled whatever the outcome, so callers must not touch it after
			// this call.
			data.recycle();
		}
		
		return reply;
	}

}
