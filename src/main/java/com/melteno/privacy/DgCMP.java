/*
 * Builds and shows the consent dialog from layout and string resources. It reports the show, then
 * whether it was closed by OK or by cancelling; the caller keeps the choice.
 */
package com.melteno.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/**
 * The consent dialog: the consent text and an OK button that consents to tracking. A dialog that can be
 * closed may also be dismissed without consenting.
 */
public class DgCMP {

    public interface CMPListener {
        void onCMPShow(boolean canClose);

        void onCMPDismiss(boolean byTrack);
    }

    static AlertDialog show(Activity activity, boolean canClose, CMPListener listener) {
        View content = activity.getLayoutInflater().inflate(R.layout.consent, null);
        ((TextView) content.findViewById(R.id.content_title)).setText(R.string.consent_title);
        ((TextView) content.findViewById(R.id.content_text)).setText(R.string.consent_text);
        // canClose sets whether the dialog is cancelable. The back key then cancels and reports
        // onCMPDismiss(false), while the positive button reports true.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.consent_dialog)
                .setView(content)
                .setCancelable(canClose)
                .setPositiveButton(R.string.consent_ok, (d, which) -> listener.onCMPDismiss(true))
                .setOnCancelListener(d -> listener.onCMPDismiss(false))
                .create();
        // Touching outside never dismisses it, even when cancelable, so only the back key closes
        // it without consent.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // onCMPShow is reported after the dialog is on screen, with the same canClose flag.
        listener.onCMPShow(canClose);
        return dialog;
    }
}
