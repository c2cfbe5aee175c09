package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the advertising-id service (transaction 1 getId, 2 setAdTrackingLimited).
 */
public interface AdvertisingIdService extends IInterface {

    String getId() throws RemoteException;

    boolean setAdTrackingLimited(boolean value) throws RemoteException;
}
