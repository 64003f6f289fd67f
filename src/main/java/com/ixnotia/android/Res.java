/*
 * Re-exports the app's generated resource ids and the launch activity class under fixed names, so
 * code in this package can use the notification layout, icons and strings without importing the
 * app-specific R class. Each nested class mirrors one R category, and every constant is copied
 * from R when the class initialises.
 */
package com.ixnotia.android;

import com.ixnotia.android.unity.UnityPlayerActivity;

import solitaire.spider.card.free.mania.R;

public final class Res {
    /**
     * The class used as the launch activity; it resolves to the Unity-hosting activity.
     */
    public static final Class<?> launchActivityCls = UnityPlayerActivity.class;

    public static final class id {

        public static final int notification_contentView = R.id.notification_contentView;
    }

    public static final class layout {
        public static final int notification = R.layout.notification;
    }

    public static final class drawable {

        /**
         * Comes from the mipmap resources, not drawable, even though it sits in the drawable
         * group.
         */
        public static final int app_icon = R.mipmap.app_icon;
        public static final int ic_notification_small = R.drawable.ic_notification_small;
    }

    public static final class string {
        public static final int app_name = R.string.app_name;

        public static final int tip_waiting = R.string.tip_waiting;

        public static final int dlg_iab_ok = R.string.dlg_iab_ok;

        public static final int dlg_iab_notice = R.string.dlg_iab_notice;

        public static final int dlg_iab_not_support = R.string.dlg_iab_not_support;


        public static final int default_notification_channel_id = R.string.default_notification_channel_id;

        public static final int default_notification_channel_name = R.string.default_notification_channel_name;

        /**
         * Declared as a string resource, not a color resource, despite its name.
         */
        public static final int ic_color_notification_small = R.string.ic_color_notification_small;
    }
}
