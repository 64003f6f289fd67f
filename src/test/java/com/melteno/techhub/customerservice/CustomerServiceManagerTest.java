/*
 * Robolectric test of the customer-service manager: given a JSON string with an e-mail recipient,
 * subject and user id, it must become available and then open support as an ACTION_SENDTO mailto
 * intent whose subject comes from init and whose text comes from openSupport. Availability arrives
 * asynchronously, so the test polls isAvailable, sleeping 50 ms and draining the main looper each
 * round, for at most 100 rounds (about 5 seconds).
 */
package com.melteno.techhub.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceManagerTest {

    @Test
    public void withoutAIHelpSupportIsAnEmailToTheConfiguredAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomerServiceManager manager = CustomerServiceManager.getInstance();
        manager.setContext(app);
        manager.init("{\"emailRecipient\":\"support@game.example\",\"emailSubject\":\"Help\",\"userId\":\"u1\"}");
        // Whether or not the controller config is served, it offers AIHelp only from level 1: this new player gets e-mail.
        for (int i = 0; i < 100 && !manager.isAvailable(); i++) {
            Thread.sleep(50);
            // Idling runs the main-thread work posted during the sleep, which is how isAvailable
            // can turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isAvailable());

        manager.openSupport("{\"emailBody\":\"The game froze\"}");

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@game.example", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The game froze", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
