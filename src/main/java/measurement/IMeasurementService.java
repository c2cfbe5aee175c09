/*
 * Binder interface, extending IInterface, whose methods take and return the parcelable types a9,
 * b, l9 and s_2 along with strings, longs, bundles and booleans. MeasurementServiceStub implements
 * it abstractly and invokes these methods from incoming transaction codes. Each parameter list
 * here must therefore match the order in which the stub reads arguments from the parcel.
 */
package measurement;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.a9;
import com.google.android.gms.measurement.internal.b;
import com.google.android.gms.measurement.internal.l9;
import com.google.android.gms.measurement.internal.s_2;

import java.util.List;

public interface IMeasurementService extends IInterface {

    void m0(b conditionalUserProperty, l9 app);

    void I0(s_2 eventParcel, l9 app);

    byte[] V0(s_2 eventParcel, String packageName);

    void Q0(s_2 eventParcel, String packageName, String eventName);

    void o0(long timeDelta, String packageName, String formatName, String userId);

    String R(l9 app);

    List<b> A(String appId, String eventName, l9 app);

    List<b> C0(String appId, String eventName, String eventParams);

    List<a9> A0(String origin, String packageName, boolean variant, l9 app);

    List<a9> N0(String formatName, String userId, String category, boolean variant);

    void O0(Bundle eventParams, l9 app);

    void P0(b attributeToRemove);

    void S(a9 attributeParcel, l9 app);

    void l0(l9 app);

    void L(l9 app);

    List<a9> u0(l9 app, boolean category);

    void F0(l9 app);

    void H(l9 app);
}
