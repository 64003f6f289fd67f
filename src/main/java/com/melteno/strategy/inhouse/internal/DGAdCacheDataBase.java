/*
 * Keeps loaded ad adapters per ad type, in lists ordered by insertion, inside one lazily created
 * instance, and reports each real insert and removal to a single listener. pushCache adds an
 * adapter and replaces the older adapter of the same unit. pop and remove take an adapter out for
 * showing without invalidating it, while invalidate and refresh take ads out and mark them
 * invalid. The lookups filter by subs, by unit id, or by platform and grade masks, and sort orders
 * a list by price.
 */
package com.melteno.strategy.inhouse.internal;

import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide pool of loaded adapters per ad type, one per network unit id. Platform and grade
 * masks are the OR of DGAdPlatform and DGAdGrade values.
 */
public class DGAdCacheDataBase {

    public interface Listener {
        void onCacheDidInsert(DGAdCacheDataBase dataBase, DGAdAdapter adapter);

        void onCacheDidRemove(DGAdCacheDataBase dataBase, DGAdAdapter adapter);
    }

    private static DGAdCacheDataBase sInstance;

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public synchronized static DGAdCacheDataBase getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdCacheDataBase();
        }
        return sInstance;
    }

    /**
     * cache() creates each list on first access, so a type that was never pushed reads as empty
     * instead of null.
     */
    private final Map<DGAdType, ArrayList<DGAdAdapter>> mCaches = new HashMap<>();
    /**
     * There is only one listener; setting another replaces it, and null stops the callbacks.
     */
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private ArrayList<DGAdAdapter> cache(DGAdType adType) {
        ArrayList<DGAdAdapter> list = mCaches.get(adType);
        if (list == null) {
            list = new ArrayList<>();
            mCaches.put(adType, list);
        }
        return list;
    }

    private DGAdAdapter find(DGAdType adType, String unitId) {
        for (DGAdAdapter adapter : cache(adType)) {
            // TextUtils.equals treats two nulls as equal, so adapters without a unit id all count
            // as the same unit.
            if (TextUtils.equals(adapter.getNetworkUnitId(), unitId)) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * An adapter with no grade never matches a grade mask, whatever the mask is.
     */
    private static boolean matches(DGAdAdapter adapter, long platforms, long grades) {
        return adapter.getPlatform().isHit(platforms)
                && adapter.getGrade() != null && adapter.getGrade().isHit(grades);
    }

    /**
     * A newer ad of a unit already cached takes its place.
     */
    public void pushCache(DGAdAdapter adapter) {
        DGAdAdapter old = find(adapter.getAdType(), adapter.getNetworkUnitId());
        // The unit's older ad is removed, reported and marked invalid before the new one goes in.
        // This keeps at most one entry per unit for each type.
        if (old != null && old != adapter) {
            invalidate(old);
        }
        // Pushing the same adapter again changes nothing and fires no insert callback.
        if (old != adapter) {
            cache(adapter.getAdType()).add(adapter);
            if (mListener != null) {
                mListener.onCacheDidInsert(this, adapter);
            }
        }
    }

    /**
     * Takes the adapter out without invalidating it, as it may be on screen.
     */
    public void remove(DGAdAdapter adapter) {
        // The callback fires only when the adapter was actually in the list.
        if (cache(adapter.getAdType()).remove(adapter) && mListener != null) {
            mListener.onCacheDidRemove(this, adapter);
        }
    }

    public DGAdAdapter pop(DGAdType adType, String unitId) {
        DGAdAdapter adapter = find(adType, unitId);
        if (adapter != null) {
            remove(adapter);
        }
        return adapter;
    }

    public boolean invalidate(DGAdAdapter adapter) {
        // An adapter that is not in the pool is left unmarked, and the false result tells the
        // caller so.
        if (!cache(adapter.getAdType()).contains(adapter)) {
            return false;
        }
        remove(adapter);
        adapter.invalidate();
        return true;
    }

    public void invalidate(DGAdType adType, String unitId) {
        DGAdAdapter adapter = find(adType, unitId);
        if (adapter != null) {
            invalidate(adapter);
        }
    }

    /**
     * Drops every cached ad of the type.
     */
    public void refresh(DGAdType adType) {
        // Loops over the copy from get(), because invalidate removes from the live list and
        // changing that list during iteration would throw.
        for (DGAdAdapter adapter : get(adType)) {
            invalidate(adapter);
        }
    }

    public boolean has(DGAdType adType) {
        return !cache(adType).isEmpty();
    }

    public boolean has(DGAdType adType, boolean subs) {
        return !get(adType, subs).isEmpty();
    }

    public boolean has(DGAdType adType, String unitId) {
        return find(adType, unitId) != null;
    }

    public boolean has(DGAdType adType, long platforms, long grades) {
        return countMatches(adType, platforms, grades) > 0;
    }

    public boolean hasGrades(DGAdType adType, long grades) {
        return !getGrades(adType, grades).isEmpty();
    }

    public boolean hasPlatforms(DGAdType adType, long platforms) {
        return !getPlatforms(adType, platforms).isEmpty();
    }

    /**
     * A copy, so callers may sort it or remove from the pool while going through it.
     */
    public ArrayList<DGAdAdapter> get(DGAdType adType) {
        return new ArrayList<>(cache(adType));
    }

    public ArrayList<DGAdAdapter> get(DGAdType adType, boolean subs) {
        ArrayList<DGAdAdapter> result = new ArrayList<>();
        for (DGAdAdapter adapter : cache(adType)) {
            if (adapter.isSubs() == subs) {
                result.add(adapter);
            }
        }
        return result;
    }

    public DGAdAdapter get(DGAdType adType, DGAdPlatform platform, long grades) {
        for (DGAdAdapter adapter : cache(adType)) {
            // Returns the first match in insertion order, not the highest price. The single
            // platform is used as a one-value mask.
            if (matches(adapter, platform.getValue(), grades)) {
                return adapter;
            }
        }
        return null;
    }

    public ArrayList<DGAdAdapter> getGrades(DGAdType adType, long grades) {
        ArrayList<DGAdAdapter> result = new ArrayList<>();
        for (DGAdAdapter adapter : cache(adType)) {
            if (adapter.getGrade() != null && adapter.getGrade().isHit(grades)) {
                result.add(adapter);
            }
        }
        return result;
    }

    public ArrayList<DGAdAdapter> getPlatforms(DGAdType adType, long platforms) {
        ArrayList<DGAdAdapter> result = new ArrayList<>();
        for (DGAdAdapter adapter : cache(adType)) {
            // Filters on platform only, so a null grade does not exclude the adapter here, unlike
            // in matches.
            if (adapter.getPlatform().isHit(platforms)) {
                result.add(adapter);
            }
        }
        return result;
    }

    private int countMatches(DGAdType adType, long platforms, long grades) {
        int count = 0;
        for (DGAdAdapter adapter : cache(adType)) {
            if (matches(adapter, platforms, grades)) {
                count++;
            }
        }
        return count;
    }

    public int count(DGAdType adType, long grades) {
        return getGrades(adType, grades).size();
    }

    /**
     * Counts only strictly higher prices, so an ad priced exactly at price is not counted.
     */
    public int countHigher(DGAdType adType, double price) {
        int count = 0;
        for (DGAdAdapter adapter : cache(adType)) {
            if (adapter.getPrice() > price) {
                count++;
            }
        }
        return count;
    }

    public String getDescription(DGAdType adType) {
        StringBuilder builder = new StringBuilder("[");
        for (DGAdAdapter adapter : cache(adType)) {
            // Entries are appended with no separator between them, and a missing grade prints as
            // null.
            builder.append(adapter.getPlatformId()).append('(').append(adapter.getGrade())
                    .append(',').append(adapter.getPrice()).append(')');
        }
        return builder.append(']').toString();
    }

    /**
     * Highest price first.
     */
    public static void sort(List<DGAdAdapter> adapters) {
        Collections.sort(adapters, new Comparator<DGAdAdapter>() {
            @Override
            public int compare(DGAdAdapter lhs, DGAdAdapter rhs) {
                // Putting rhs before lhs gives descending order, so prices 5, 12, 8 become 12, 8,
                // 5. Collections.sort is stable, so equal prices keep their order.
                return Double.compare(rhs.getPrice(), lhs.getPrice());
            }
        });
    }
}
