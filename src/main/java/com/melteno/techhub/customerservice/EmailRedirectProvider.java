/*
 * Builds a mailto intent from the config's recipient, subject and body and hands it to whichever
 * mail app the system picks. setContext and initialize must both run before show, because show
 * reads context and config without checking them. isAvailable reports whether both are set, and
 * close clears the config so isAvailable turns false again.
 */
package com.melteno.techhub.customerservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Support by e-mail: opens the player's mail app with the support address, subject and body.
 */
public class EmailRedirectProvider implements ISupportProvider {
    /**
     * Set through its own setter, since the interface's initialize passes only the config.
     */
    private Context context;
    private CustomerServiceConfig config;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void initialize(CustomerServiceConfig config) {
        this.config = config;
    }

    @Override
    public boolean isAvailable() {
        return context != null && config != null;
    }

    @Override
    public void show() {
        // A null recipient or body becomes "", so the text "null" never ends up in the mailto URI
        // or in the body.
        String recipient = config.getEmailRecipient() == null ? "" : config.getEmailRecipient();
        String body = config.getEmailBody() == null ? "" : config.getEmailBody();
        if (!TextUtils.isEmpty(config.getUserInfo())) {
            // User info goes after a blank line: body "Hi" with info "id=7" gives "Hi\n\nid=7".
            body += "\n\n" + config.getUserInfo();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, config.getEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Needed because context need not be an Activity, and Android rejects starting an activity
        // from such a context without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Reached when no installed app handles mailto, which startActivity reports by
            // throwing; the player sees nothing and the failure is only logged.
            CSLogger.e("No mail app to send support mail", e);
        }
    }

    @Override
    public void close() {
        config = null;
    }

    @Override
    public void updateLanguage(String language) {
    }

    @Override
    public void fetchUnreadInfo() {
    }
}
