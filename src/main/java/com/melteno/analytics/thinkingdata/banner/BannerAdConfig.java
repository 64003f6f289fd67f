/*
 * setTimeWindows fills a sorted day-to-step table that getStep then looks up, so a step applies
 * from its start day until the next window begins. The background flag is only stored here.
 */
package com.melteno.analytics.thinkingdata.banner;

import java.util.Map;
import java.util.TreeMap;

/**
 * When batched banner revenue is sent: after a number of impressions (the step) that depends on
 * the install day, and, if asked, when the app goes to the background.
 */
public class BannerAdConfig {

    private boolean needTrackWithBack = false;
    /**
     * Install day to step, in day order.
     */
    private final TreeMap<Integer, Integer> steps = new TreeMap<>();

    public void setNeedTrackWithBack(boolean needTrackWithBack) {
        this.needTrackWithBack = needTrackWithBack;
    }

    public boolean isNeedTrackWithBack() {
        return needTrackWithBack;
    }

    /**
     * Comma-separated "day:step" pairs: "1:1,7:2" gives a step of 1 from day 1 and of 2 from day
     * 7. Pairs that do not parse are skipped.
     */
    public void setTimeWindows(String timeWindows) {
        // The table is cleared first, so each call replaces every window, and a null argument
        // leaves none, which makes every day's step 1.
        steps.clear();
        if (timeWindows == null) {
            return;
        }
        for (String pair : timeWindows.split(",")) {
            String[] dayStep = pair.trim().split(":");
            if (dayStep.length != 2) {
                continue;
            }
            try {
                // A repeated day keeps the last pair given, while pairs such as "2:x" or "1:2:3"
                // are dropped without affecting the others.
                steps.put(Integer.parseInt(dayStep[0].trim()), Integer.parseInt(dayStep[1].trim()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The step of the last window that starts on or before the day, else 1.
     */
    public int getStep(int day) {
        // With "1:1,7:2", day 3 floors to window 1 and gets 1, day 10 floors to window 7 and gets
        // 2, and day 0 has no window and gets 1.
        Map.Entry<Integer, Integer> window = steps.floorEntry(day);
        return window != null ? window.getValue() : 1;
    }
}
