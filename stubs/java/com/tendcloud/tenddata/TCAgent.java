package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for TalkingData's analytics SDK entry point (not served by any registry): it records
 * each event and error it is given, in memory, and sends nothing.
 */
public class TCAgent {
    /**
     * The events received, oldest first: each holds "id", "label" and "parameters".
     */
    public static final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    public static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

    public static void onEvent(Context context, String eventId, String eventLabel, Map<String, Object> parameters) {
        Map<String, Object> event = new HashMap<>();
        event.put("id", eventId);
        event.put("label", eventLabel);
        event.put("parameters", parameters);
        events.add(event);
    }

    public static void onError(Context context, Throwable throwable) {
        errors.add(throwable);
    }
}
