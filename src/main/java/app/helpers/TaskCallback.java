/*
 * Hooks that CallbackTask calls before, during and after its background work.
 */
package app.helpers;

public interface TaskCallback {
    void start();

    void runInBackground(Object... params);

    void onFinished(Object[] result);
}
