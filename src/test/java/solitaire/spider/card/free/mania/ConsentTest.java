/*
 * Stores a growth remote config with CMP on, waits for ThinkingData, launches the activity and
 * accepts the dialog it shows with the positive button. ThinkingData must then hold one first show
 * and one consent choice, and PrivacyManager must no longer need consent.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.spider.card.free.mania.AppStartTest.awaitTA;
import static solitaire.spider.card.free.mania.AppStartTest.count;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.common.UserPrefs;
import com.melteno.privacy.PrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ConsentTest {

    @Test
    public void consentDialogShowAndChoiceAreTracked() throws Exception {
        // The game settings as the growth remote config stores them: CMP on, closable once.
        UserPrefs.setStringForKey("com.melteno.engage.growth.core.remote_config_cache",
                "{\"ad_cmp_on\":true,\"ad_cmp_continues_times\":1}");
        // Waiting first keeps the show event, which comes at launch, from being missed while
        // tracking is still off.
        awaitTA();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog is taken to be the consent dialog; another kind of dialog fails the
        // cast, and no dialog at all fails at getButton.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("ThinkingAnalyticsSDK", "track android_cmp_show ", "\"show_order\":\"first\""));
        assertEquals(1, count("ThinkingAnalyticsSDK", "track android_cmp_choice ", "\"android_cmp_choice\":\"consent\""));
        assertFalse(PrivacyManager.getInstance().needConsent());
    }
}
