package app.storage;

import android.content.Context;

import model.Contact;

/**
 * Contact and media-file helpers (device, util and app.storage name this class).
 */
public class ContactHelper {

    /**
     * The contact as vCard 3.0 text (name, phone and e-mail when present), the body of a contact
     * card message.
     */
    public static String toVCard(Contact contact, Context context) {
        StringBuilder vCard = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        vCard.append("FN:").append(contact.getName() != null ? contact.getName() : "").append('\n');
        if (contact.getPhone() != null && contact.getPhone().length() > 0) {
            vCard.append("TEL:").append(contact.getPhone()).append('\n');
        }
        if (contact.getEmail() != null && contact.getEmail().length() > 0) {
            vCard.append("EMAIL:").append(contact.getEmail()).append('\n');
        }
        return vCard.append("END:VCARD").toString();
    }

    /** The file of that name in the app's own folder for the mime type (videos under Movies). */
    public static java.io.File getFile(String name, Context context, String mimeType) {
        String dir = mimeType.startsWith("video/") ? android.os.Environment.DIRECTORY_MOVIES
                : android.os.Environment.DIRECTORY_DOWNLOADS;
        return new java.io.File(context.getExternalFilesDir(dir), name);
    }
}
