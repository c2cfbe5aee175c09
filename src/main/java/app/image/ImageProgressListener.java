/*
 * Reports loading progress for an image URI as current and total amounts.
 */
package app.image;

import android.view.View;

public interface ImageProgressListener {
 
	void onProgressUpdate(String imageUri, View view, int current, int total);
}
