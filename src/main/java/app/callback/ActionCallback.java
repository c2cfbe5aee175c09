package app.callback;

import app.error.ChatError;

/**
 * Told whether a request sent to the signalling server succeeded; onError does nothing unless
 * overridden.
 */
public interface ActionCallback {
    void onSuccess();

    default void onError(ChatError error) {
    }

    /** Progress of a transfer in percent (FileDownloadTask); ignored unless overridden. */
    default void onProgress(int percent) {
    }
}
