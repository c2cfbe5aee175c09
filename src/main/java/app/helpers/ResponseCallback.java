/*
 * Reports one outcome: onResult gets the field, text and chosen item, and onError gets a message
 * and a position.
 */
package app.helpers;

import model.CustomField;
import model.FieldValue;

public interface ResponseCallback {
    void onResult(CustomField field, String text, FieldValue item);

    void onError(String text, int position);
}
