/*
 * Gets one Contact in a single onResult call.
 */
package app.helpers;

import model.Contact;

public interface ResultCallback {
    void onResult(Contact contact);
}
