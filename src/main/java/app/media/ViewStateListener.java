/*
 * Callback interface that receives a view, an integer state and an enabled flag.
 */
package app.media;

import android.view.View;

public interface ViewStateListener {

    void onViewStateChanged(View view, int state, boolean enabled);
}
