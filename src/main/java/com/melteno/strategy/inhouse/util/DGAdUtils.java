/*
 * Process-wide static helpers for ad display. They hold a weak context and content view, build one
 * full-screen RelativeLayout ad container on that content view, and record its measured size once
 * layout has run. They also give access to the SDK preferences file and include JSON-to-collection
 * conversion, version comparison and view add/remove helpers. setContext must be called first:
 * getActivity, getAdParentSize, isTablet and getAppVersion dereference the stored context, and the
 * Activity-based calls also need that context to be an Activity.
 */
package com.melteno.strategy.inhouse.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DGAdUtils {

    /**
     * Weak references keep these static fields from holding an Activity or view in memory after it
     * is gone.
     */
    private static WeakReference<Context> mCtx;
    private static WeakReference<View> mContentView;
    /**
     * Stays null until the current ad parent layout has been measured. It is reset whenever a new
     * layout is created.
     */
    private static Point mAdParentSize;
    private static WeakReference<RelativeLayout> mAdParentLayout;

    public static Context getContext() {
        return mCtx != null ? mCtx.get() : null;
    }

    public static void setContext(Context context) {
        DGAdUtils.mCtx = new WeakReference<>(context);
    }

    public static void setContentView(View contentView) {
        DGAdUtils.mContentView = new WeakReference<>(contentView);
    }

    /**
     * Once setContentView has been called, the stored reference is used even if its view has since
     * been collected, and the Activity content view is no longer a fallback.
     */
    public static View getContentView() {
        if (DGAdUtils.mContentView != null) {
            return DGAdUtils.mContentView.get();
        } else {
            Activity activity = getActivity();
            return activity != null ? activity.findViewById(android.R.id.content) : null;
        }
    }

    static private final String kPreferences = "DGAd_Preferences";
    static public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(Context.MODE_PRIVATE);
    }
    static public SharedPreferences getSharedPreferences(int mode) {
        Context context = getContext();
        if (context == null) return null;
        return context.getSharedPreferences(kPreferences, mode);
    }

    /**
     * The cast requires that the context passed to setContext is an Activity.
     */
    public static Activity getActivity() {
        return (Activity) mCtx.get();
    }

    public static String getPackageName() {
        return mCtx != null ? mCtx.get().getPackageName() : null;
    }

    /**
     * Matching is by case-insensitive substring, in this order, so a name containing both "admob"
     * and "unity" maps to Admob. For example, "DT Exchange" maps to Fyber, and null or an
     * unmatched name maps to Admob.
     */
    static public DGAdPlatform getAdmobPlatform(String code) {
        if (code == null) return DGAdPlatform.Admob;
        code = code.toLowerCase(Locale.US);

        if (code.contains("admob")) {
            return DGAdPlatform.Admob;
        } else if (code.contains("mintegral")) {
            return DGAdPlatform.Mintegral;
        } else if (code.contains("unity")) {
            return DGAdPlatform.Unity;
        } else if (code.contains("fyber") || code.contains("dt exchange")) {
            return DGAdPlatform.Fyber;
        } else if (code.contains("pangle")) {
            return DGAdPlatform.Pangle;
        } else if (code.contains("bidmachine")) {
            return DGAdPlatform.Bidmachine;
        }

        return DGAdPlatform.Admob;
    }

    // Falls back to the real display size until the ad parent layout has been measured.
    public static Point getAdParentSize() {
        Point adParentSize = mAdParentSize;
        if (adParentSize == null) {
            adParentSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getRealSize(adParentSize);
        }
        return adParentSize;
    }

    /**
     * Created once per context, attached to the content view, and reused on later calls while that
     * context stays current. The content view must be a ViewGroup.
     */
    static public RelativeLayout getAdParentLayout() {
        RelativeLayout adParentLayout = mAdParentLayout != null ? mAdParentLayout.get() : null;
        // Comparing contexts by identity makes a new context, such as a new Activity, get a fresh
        // container on its own content view.
        if (adParentLayout == null || adParentLayout.getContext() != DGAdUtils.getContext()) {
            final RelativeLayout layout = new RelativeLayout(DGAdUtils.getContext());
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup content = (ViewGroup) DGAdUtils.getContentView();
            content.addView(layout);
            mAdParentLayout = new WeakReference<>(layout);
            // Clearing the size makes getAdParentSize use the display size until this new layout
            // is measured.
            DGAdUtils.mAdParentSize = null;

            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the size is captured only on the first
                    // layout pass of this layout.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = layout.getMeasuredWidth();
                    int height = layout.getMeasuredHeight();
                    DGAdUtils.mAdParentSize = new Point(width, height);
                }
            });
            adParentLayout = layout;
        }
        return adParentLayout;
    }

    public static int getBottomMargin() {
        return 0;
    }

    /**
     * Converts recursively: JSONObject.NULL becomes null, objects become HashMaps, arrays become
     * Lists, and other values are returned unchanged. For example, {"a":[1,null]} becomes a map
     * from "a" to a list of 1 and null.
     */
    static public Object jsonToObject(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return jsonToMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = ((JSONArray) json);
            for (int i = 0, N = array.length(); i < N; ++i) list.add(jsonToObject(array.get(i)));
            return list;
        }
        return json;
    }

    static public Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> retMap = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                retMap.put(key, jsonToObject(json.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retMap;
    }

    /**
     * Android throws IllegalStateException when the child already has a parent. It is reported
     * through DGAdHandler and turned into a false result.
     */
    static public boolean addView(ViewGroup parentView, View subView) {
        if (parentView == null || subView == null) return false;
        try {
            parentView.addView(subView);
            return true;
        } catch (IllegalStateException ex) {
            DGAdHandler.INSTANCE.onException(ex);
            return false;
        }
    }

    public static boolean isTablet() {
        // Tablets are screens whose smallest width is at least 600dp.
        return DGAdUtils.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static public void removeView(View view) {
        // Does nothing for a null or detached view.
        if (view == null || view.getParent() == null) return;

        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            DGAdLog.INSTANCE.e("DGAdUtils", "removeView: parent is not instanceof ViewGroup!");
        }
    }

    public static String getAppVersion() {
        Activity activity = DGAdUtils.getActivity();
        synchronized (activity) {
            try {
                final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                return pInfo.versionName;
            } catch (Exception e) {
                // Any failure during the lookup yields "1.0.0".
                return "1.0.0";
            }
        }
    }

    /**
     * Compares dot-separated numeric segments from left to right, and a missing segment counts as
     * 0. For example, "1.10" vs "1.9" gives 1 because 10 > 9, and "1.2" vs "1.2.0" gives 0. A null
     * version ranks below a non-null one. A non-numeric segment makes Integer.parseInt throw.
     */
    static public int compareAppVersion(String v1, String v2) {
        if (v1 != null && v2 != null) {
            String regexpStr = Pattern.quote(".");
            String[] dotSplit1 = v1.split(regexpStr);
            String[] dotSplit2 = v2.split(regexpStr);
            int length = Math.max(dotSplit1.length, dotSplit2.length);

            for(int i = 0; i < length; ++i) {
                int iV1 = i < dotSplit1.length ? Integer.parseInt(dotSplit1[i]) : 0;
                int iV2 = i < dotSplit2.length ? Integer.parseInt(dotSplit2[i]) : 0;
                if (iV1 < iV2) {
                    return -1;
                } else if (iV1 > iV2) {
                    return 1;
                }
            }

            return 0;
        } else {
            if (v1 != null) {
                return 1;
            } else {
                return v2 == null ? 0 : -1;
            }
        }
    }

    /**
     * True if any bit of flag is set in the mask. For example, mask 0b0101 and flag 0b0110 overlap
     * in 0b0100, so the result is true.
     */
    static public boolean bitMaskContainsFlag(int bitMask, int flag) {
        return (bitMask & flag) != 0;
    }

}
