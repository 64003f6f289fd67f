/*
 * initCMP runs at start: it mirrors the stored choice into DGPrivacySettings, counts the show and
 * posts the dialog. DgCMP shows the dialog, and the inner listener grants consent on OK before
 * forwarding both events to the game's listener. Grant and revoke both persist through UserPrefs
 * and update the shared flag.
 */
package com.melteno.privacy;

import android.app.Activity;

import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.googlead.common.model.DGPrivacySettings;

/**
 * The player's consent to tracking (CMP). The choice is kept across starts and handed to the ad networks
 * through DGPrivacySettings. Until the player chooses, the consent dialog comes up at each start while CMP is
 * on; it can be closed without a choice as many times as the game config allows, then it must be answered.
 */
public class PrivacyManager {
    /**
     * Stored as ints under these keys. UNKNOWN is the default while no choice has been saved.
     */
    private static final String KEY_CONSENT = "dg_cmp_consent";
    private static final String KEY_SHOWN_TIMES = "dg_cmp_shown_times";
    private static final int UNKNOWN = 0;
    private static final int GRANTED = 1;
    private static final int REVOKED = 2;

    private static final PrivacyManager instance = new PrivacyManager();
    /**
     * One game listener at a time, read when each event fires; a listener set after initCMP still
     * receives events.
     */
    private DgCMP.CMPListener listener;

    public static PrivacyManager getInstance() {
        return instance;
    }

    public void setCMPListener(DgCMP.CMPListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the consent dialog at start when CMP is on and the player has not chosen yet.
     *
     * @param continuesTimes how many times the dialog may be closed without a choice
     */
    public void initCMP(Activity activity, boolean cmpEnable, int continuesTimes) {
        // Syncs the stored choice before any early return, so the ad networks get it even when no
        // dialog is shown.
        DGPrivacySettings.INSTANCE.setAgreeGDPR(getConsent() == GRANTED);
        // REVOKED also skips the dialog; only UNKNOWN asks.
        if (!cmpEnable || !needConsent()) {
            return;
        }
        int shownTimes = UserPrefs.getIntegerForKey(KEY_SHOWN_TIMES, 0);
        // The count is saved before showing, and canClose uses the earlier count. With
        // continuesTimes 2, shows 1 and 2 can be closed but the third cannot; with 0, the dialog
        // can never be closed.
        UserPrefs.setIntegerForKey(KEY_SHOWN_TIMES, shownTimes + 1);
        // Shown after the caller has set its listener, as the game sets it right after this call.
        AppContext.post(() -> show(activity, shownTimes < continuesTimes));
    }

    public boolean needConsent() {
        return getConsent() == UNKNOWN;
    }

    public void grantConsent() {
        setConsent(GRANTED);
    }

    public void revokeConsent() {
        setConsent(REVOKED);
    }

    /**
     * Shows the consent dialog on the game's request; it can always be closed.
     */
    public void showConsent(Activity activity) {
        // A null activity is ignored.
        if (activity != null) {
            show(activity, true);
        }
    }

    private void show(Activity activity, boolean canClose) {
        DgCMP.show(activity, canClose, new DgCMP.CMPListener() {
            @Override
            public void onCMPShow(boolean canClose) {
                if (listener != null) {
                    listener.onCMPShow(canClose);
                }
            }

            @Override
            public void onCMPDismiss(boolean byTrack) {
                // Only OK grants consent. Closing leaves the choice UNKNOWN, so the dialog comes
                // back at the next start.
                if (byTrack) {
                    grantConsent();
                }
                if (listener != null) {
                    listener.onCMPDismiss(byTrack);
                }
            }
        });
    }

    private int getConsent() {
        return UserPrefs.getIntegerForKey(KEY_CONSENT, UNKNOWN);
    }

    /**
     * Writes the choice, then mirrors whether it is GRANTED into DGPrivacySettings.
     */
    private void setConsent(int consent) {
        UserPrefs.setIntegerForKey(KEY_CONSENT, consent);
        DGPrivacySettings.INSTANCE.setAgreeGDPR(consent == GRANTED);
    }
}
