package com.veldavan.android.database;

import com.veldavan.android.model.MAEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback for month loads. It may fire once for the cache and again for the server's month (empty
 * when it has no events), and a null map means the fetch failed.
 */
public interface OnEventsFetched {
    void onEventsForDate(HashMap<String, ArrayList<MAEvent>> eventsMap, int month, int year);
}
