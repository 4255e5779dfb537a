package com.dorrarix.android.sdk;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Timings of the steps of a request, kept per group as nested paths ("group/step/substep"), with
 * any info added to the group; finishGroup logs them all and forgets the group.
 */
class DorrarixInstrumentation {

    private static final String TAG = "DorrarixInstrumentation";
    private static final DorrarixInstrumentation instance = new DorrarixInstrumentation();

    /** Open paths, in the order they were opened, with their start times. */
    private final LinkedHashMap<String, Long> started = new LinkedHashMap<String, Long>();
    /** Finished paths with their times, and info under "group/key". */
    private final LinkedHashMap<String, String> results = new LinkedHashMap<String, String>();

    static DorrarixInstrumentation getInstance() {
        return instance;
    }

    /** The innermost open path of the group, or the group itself when none is open. */
    synchronized String getLastInstrPath(String group) {
        String last = group;
        for (String path : started.keySet()) {
            if (path.startsWith(group + "/")) {
                last = path;
            }
        }
        return last;
    }

    synchronized String benchmarkStart(String path, String name) {
        String newPath = path + "/" + name;
        started.put(newPath, System.currentTimeMillis());
        return newPath;
    }

    /** Records the path's elapsed time and returns its parent path. */
    synchronized String benchmarkFinishPath(String path) {
        Long start = started.remove(path);
        if (start != null) {
            results.put(path, (System.currentTimeMillis() - start) + " ms");
        }
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    synchronized void addInfo(String value, String key, String group) {
        results.put(group + "/" + key, value);
    }

    synchronized void finishGroup(String group) {
        String prefix = group + "/";
        for (Map.Entry<String, String> entry : results.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                Log.d(TAG, entry.getKey() + ": " + entry.getValue());
            }
        }
        results.keySet().removeIf(path -> path.startsWith(prefix));
        started.keySet().removeIf(path -> path.startsWith(prefix));
    }
}
