// Stand-in for Google Mobile Ads: the shared work of its plain ads (connectivity check, a full-screen
// dialog whose body takes a tap as a click, with a close button, the main thread). With no ad server here,
// what one impression of an ad unit pays (in micros of USD, as AdValue reports it) is the run's setting
// "gma.paid.<adUnitId>" (a system property); without one the unit's ads pay 0.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandInAds {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAds() {}

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    /** What one impression of the unit pays, in micros of USD: the run's setting, else 0. */
    public static long valueMicros(String adUnitId) {
        return Long.parseLong(System.getProperty("gma.paid." + adUnitId, "0"));
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Shows a plain full-screen ad; a tap on its body runs onClick, closing it runs onClose. */
    public static Dialog showFullScreen(Activity activity, String text, final Runnable onClick, final Runnable onClose) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(30, 90, 160));
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setOnClickListener(v -> onClick.run());
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            onClose.run();
        });
        layout.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
