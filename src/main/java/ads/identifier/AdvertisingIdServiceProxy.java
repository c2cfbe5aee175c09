/*
 * Client-side Binder proxy for the advertising-ID service. Each call starts a request holding the
 * interface token, sends it by transaction code through transact, then reads the typed result from
 * the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteProxy implements AdvertisingIdService {
	
	AdvertisingIdServiceProxy(IBinder binder) {
		super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
	}

	@Override
	public final String getId() throws RemoteException {
		Parcel reply = this.transact(1, this.newRequestParcel());
		
		String id = reply.readString();
		// The caller owns the reply that transact returns, so it is recycled here once read.
		reply.recycle();
		
		return id;
	}

	@Override
	public final boolean setAdTrackingLimited(boolean value) throws RemoteException {
		Parcel data = this.newRequestParcel();
		// Always sends true, whatever the argument
		ParcelBooleans.writeBoolean(data, true);
        Parcel reply = this.transact(2, data);
		
        boolean bool = ParcelBooleans.readBoolean(reply);
		reply.recycle();
		
		return bool;
	}

}
