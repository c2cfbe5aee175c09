/*
 * Base for in-process Binder objects that serve as their own IInterface binder.
 */
package ads.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class RemoteBinder extends Binder implements IInterface {

	@Override
	public IBinder asBinder() {
		return this;
	}

}
