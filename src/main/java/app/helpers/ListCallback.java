/*
 * Gets a list of FieldValue results in a single onResults call.
 */
package app.helpers;

import java.util.List;

import model.FieldValue;

public interface ListCallback {
    void onResults(List<FieldValue> items);
}
