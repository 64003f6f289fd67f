/*
 * A process-wide singleton that hands out up to four slot numbers and computes staggered start
 * delays for them. addIndex claims the lowest free slot, and removeIndex frees a slot and clears
 * the anchor time once none remain. delayMsFromNowByIndex aligns each slot to the next 1500 ms
 * tick after the anchor, offset by a quarter interval per slot.
 */
package com.melteno.strategy.inhouse.common;

import com.melteno.googlead.common.utils.DGAdLog;

import java.util.ArrayList;

public class DGAdTimerGroup {

    private static final String TAG = "DGAdTimerGroup";

    public static final int Limits = 4;
    public static final int Interval = 1500;

    private long mTimestamp = 0;
    private int mLimits = Limits;
    private int mInterval = Interval;
    private ArrayList<Integer> mGroups = new ArrayList<>();
    private static DGAdTimerGroup mInstance;

    public synchronized static DGAdTimerGroup getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdTimerGroup();
        }
        return mInstance;
    }

    public int addIndex() {
        int index = -1;
        // Returns the lowest unused slot from 0 to mLimits - 1, or -1 when all are taken.
        for (int i = 0; i < mLimits; i++) {
            if (!mGroups.contains(i)) {
                index = i;
                mGroups.add(index);
                break;
            }
        }
        if (-1 == index) {
            DGAdLog.INSTANCE.e(TAG, mGroups + " addIndex: " + mGroups.size());
        }
        return index;
    }

    public void removeIndex(int index) {
        int indexOfGroup = mGroups.indexOf(index);

        if (-1 != indexOfGroup) {
            mGroups.remove(indexOfGroup);
            if (mGroups.isEmpty()) mTimestamp = 0L;
        } else {
            DGAdLog.INSTANCE.e(TAG, mGroups + " removeIndex: " + index);
        }
    }

    public long delayMsFromNowByIndex(int index) {
        // Slot 0 with no anchor sets the anchor to now and starts immediately.
        if (index == 0 && 0 == mTimestamp) {
            mTimestamp = System.currentTimeMillis();
            return 0L;
        }
        if (mInterval > 0) {
            long now = System.currentTimeMillis();
            long max = mTimestamp < now ? now : mTimestamp;
            long min = mTimestamp < now ? mTimestamp : now;
            // max - min is the absolute gap to the anchor. Example: anchor T, now T+2000, slot 1:
            // 1500 - (2000 % 1500 = 500) + 1 * 375 = 1375 ms. The first term is never 0, so a
            // request landing exactly on a tick waits a full interval.
            return mInterval - ((max - min) % mInterval) + index * getMinIntervalMs();
        }
        return 0L;
    }

    private int getMinIntervalMs() {
        if (mInterval > 0 && mLimits > 0) {
            return mInterval / mLimits;
        }
        return 0;
    }
}
