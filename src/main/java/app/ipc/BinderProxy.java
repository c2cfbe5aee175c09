/*
 * Client side of a Binder interface: it wraps a remote IBinder together with the interface
 * descriptor. A subclass gets a request Parcel from obtainParcelWithToken, writes its arguments,
 * then hands the Parcel to transactForResult or transactOneway. Both of those recycle the Parcel,
 * so it must not be touched after either call.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    private final IBinder binder;

    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainParcelWithToken() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Blocks until the remote side replies. readException rethrows any exception the remote side
     * wrote into the reply. The reply's payload is never read, so callers learn only success or
     * failure.
     */
    protected final void transactForResult(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    // Always sends transaction code 1; the code argument is not used.
    protected final void transactOneway(int code, Parcel data) {
        try {
            // FLAG_ONEWAY with a null reply returns without waiting for the remote side. A
            // RemoteException is rethrown unchecked, so callers need no throws clause.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
