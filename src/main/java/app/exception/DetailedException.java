/*
 * Checked exception whose public constructor rejects an empty detail message through
 * Preconditions.checkNotEmpty after passing it to the superclass.
 */
package app.exception;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

public class DetailedException extends Exception {

    @Deprecated
    protected DetailedException() {
    }

    public DetailedException(@NonNull String message) {
        super(message);
        Preconditions.checkNotEmpty(message, "Detail message must not be empty");
    }
}
