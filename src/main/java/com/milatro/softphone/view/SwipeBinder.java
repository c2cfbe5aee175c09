package com.milatro.softphone.view;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps which SwipeRevealLayout rows of a list are open, keyed by a string per item, so recycled
 * rows show their own item's state; optionally lets only one row be open at a time.
 */
public class SwipeBinder {

    private static final String KEY_OPEN = "SwipeBinder_open";

    private final Set<String> openKeys = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, String key) {
        // A recycled layout may still be registered under the item it showed before.
        layouts.values().remove(layout);
        layouts.put(key, layout);
        layout.setStateListener(null);
        if (openKeys.contains(key)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener((changed, open) -> onStateChanged(key, changed, open));
    }

    private void onStateChanged(String key, SwipeRevealLayout opened, boolean open) {
        if (!open) {
            openKeys.remove(key);
            return;
        }
        if (openOnlyOne) {
            openKeys.clear();
            for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
                if (entry.getValue() != opened && entry.getValue().isOpened()) {
                    entry.getValue().close(true);
                }
            }
        }
        openKeys.add(key);
    }

    public void saveStates(Bundle outState) {
        if (outState == null) {
            return;
        }
        outState.putStringArrayList(KEY_OPEN, new ArrayList<>(openKeys));
    }

    public void restoreStates(Bundle inState) {
        if (inState != null && inState.getStringArrayList(KEY_OPEN) != null) {
            openKeys.clear();
            openKeys.addAll(inState.getStringArrayList(KEY_OPEN));
        }
    }
}
