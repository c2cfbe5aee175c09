package app.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bitmap cache for ImageLoader. An entry is kept for durationSecs seconds; the cache
 * lives in a retained, view-less fragment so it survives configuration changes.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();
    private final long durationMs;

    private ImageCache(float durationSecs) {
        this.durationMs = (long) (durationSecs * 1000);
    }

    /**
     * Returns the cache held by the fragment manager, creating it on first use.
     */
    public static ImageCache create(FragmentManager fragmentManager, float durationSecs) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(durationSecs);
        }
        return fragment.cache;
    }

    public synchronized Bitmap get(String key) {
        Long time = times.get(key);
        if (time == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() - time > durationMs) {
            bitmaps.remove(key);
            times.remove(key);
            return null;
        }
        return bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
        times.put(key, SystemClock.elapsedRealtime());
    }

    /**
     * Holds the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
