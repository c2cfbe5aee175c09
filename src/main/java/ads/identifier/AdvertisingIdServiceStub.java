/*
 * Turns a raw IBinder into an AdvertisingIdService, or returns null when given null.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends RemoteBinder implements AdvertisingIdService {
	
	public static AdvertisingIdService asInterface(IBinder binder) {
		if(binder == null) {
			return null;
		}
		
		// This yields an object only when the binder lives in this process and is registered under
		// this descriptor; any other binder is wrapped in a proxy.
		IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		
		if(iInterface instanceof AdvertisingIdService) {
			return (AdvertisingIdService) iInterface;
		}
		
		return new AdvertisingIdServiceProxy(binder);
	}

}
