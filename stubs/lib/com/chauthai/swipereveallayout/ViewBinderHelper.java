// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (SwipeRevealLayout library, not served here).
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps each row's open or closed state by its key while RecyclerView recycles the row layouts, and
 * optionally lets only one row stay open.
 */
public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    /** Binds a row layout to a key and restores the key's state on it. */
    public void bind(final SwipeRevealLayout swipeLayout, final String id) {
        // a recycled layout no longer stands for the key it had before
        layouts.values().remove(swipeLayout);
        layouts.put(id, swipeLayout);
        swipeLayout.setOnStateChangeListener(null);
        if (Boolean.TRUE.equals(openStates.get(id))) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        swipeLayout.setOnStateChangeListener((layout, opened) -> {
            openStates.put(id, opened);
            if (opened && openOnlyOne) closeOthers(id);
        });
    }

    /** With true, opening a row closes every other row. */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    private void closeOthers(String id) {
        for (Map.Entry<String, Boolean> state : openStates.entrySet()) {
            if (!Objects.equals(state.getKey(), id)) state.setValue(false);
        }
        for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
            SwipeRevealLayout layout = entry.getValue();
            if (!Objects.equals(entry.getKey(), id) && layout.isOpened()) layout.close(true);
        }
    }
}
