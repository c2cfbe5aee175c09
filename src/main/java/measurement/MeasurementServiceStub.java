/*
 * Receives binder transactions for the measurement service descriptor and turns each integer code
 * into a call on one of the abstract IMeasurementService methods, which a subclass implements.
 * Arguments are read from the incoming parcel in the exact order the sender wrote them, because
 * parcel reads are sequential. Calls that return a result write a no-exception marker and then the
 * value to the reply. The remaining calls share the marker written after the switch.
 */
package measurement;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.measurement.n0_2;
import com.google.android.gms.internal.measurement.s_2;
import com.google.android.gms.measurement.internal.a9;
import com.google.android.gms.measurement.internal.b;
import com.google.android.gms.measurement.internal.l9;

import java.util.List;

public abstract class MeasurementServiceStub extends s_2 implements IMeasurementService {

    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean l(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 1:
                // Each case reads its arguments in parameter order; swapping two reads would hand
                // one argument's bytes to another parameter.
                I0(n0_2.c(parcel, com.google.android.gms.measurement.internal.s_2.CREATOR), n0_2.c(parcel, l9.CREATOR));
                break;

            case 2:
                S(n0_2.c(parcel, a9.CREATOR), n0_2.c(parcel, l9.CREATOR));
                break;

            case 4:
                l0(n0_2.c(parcel, l9.CREATOR));
                break;

            case 5:
                Q0(n0_2.c(parcel, com.google.android.gms.measurement.internal.s_2.CREATOR), parcel.readString(), parcel.readString());
                break;

            case 6:
                L(n0_2.c(parcel, l9.CREATOR));
                break;

            case 7:
                List<a9> userAttributes =
                        u0(n0_2.c(parcel, l9.CREATOR), n0_2.a(parcel));
                // The no-exception marker is written before the list so the reader can check for
                // an exception header first; writeTypedList then writes the list.
                reply.writeNoException();
                reply.writeTypedList(userAttributes);
                return true;

            case 9:
                byte[] eventBytes =
                        V0(n0_2.c(parcel, com.google.android.gms.measurement.internal.s_2.CREATOR), parcel.readString());
                reply.writeNoException();
                reply.writeByteArray(eventBytes);
                return true;

            case 10:
                o0(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
                break;

            case 11:
                String appInstanceId = R(n0_2.c(parcel, l9.CREATOR));
                reply.writeNoException();
                reply.writeString(appInstanceId);
                return true;

            case 12:
                m0(n0_2.c(parcel, b.CREATOR), n0_2.c(parcel, l9.CREATOR));
                break;

            case 13:
                P0(n0_2.c(parcel, b.CREATOR));
                break;

            case 14:
                // The arguments are two strings, then a boolean, then the l9 parcelable, matching
                // the parameter order of the method called.
                List<a9> filteredAttributes = A0(parcel.readString(), parcel.readString(), n0_2.a(parcel), n0_2.c(parcel, l9.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(filteredAttributes);
                return true;

            case 15:
                List<a9> originAttributes = N0(parcel.readString(), parcel.readString(), parcel.readString(), n0_2.a(parcel));
                reply.writeNoException();
                reply.writeTypedList(originAttributes);
                return true;

            case 16:
                List<b> conditionalUserPropertiesList = A(parcel.readString(), parcel.readString(), n0_2.c(parcel, l9.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(conditionalUserPropertiesList);
                return true;

            case 17:
                List<b> appConditionalProperties = C0(parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                reply.writeTypedList(appConditionalProperties);
                return true;

            case 18:
                F0(n0_2.c(parcel, l9.CREATOR));
                break;

            case 19:
                O0(n0_2.c(parcel, Bundle.CREATOR), n0_2.c(parcel, l9.CREATOR));
                break;

            case 20:
                H(n0_2.c(parcel, l9.CREATOR));
                break;

            // Codes with no case, including 3 and 8, return false and write nothing to the reply.
            default:
                return false;
        }

        // This is the shared ending for the void cases, which write only the no-exception marker.
        reply.writeNoException();
        return true;
    }
}
