/*
 * Sends an email whose address, subject and body come from app string resources, through
 * BrowserUtils.sendEmail, then records an "Email" event and activity with Analytics.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.content.res.Resources;

public class Email4221 {

    public void runIntent(Context context) {
        // The strings are read from the application context's resources, so the context passed in
        // only serves as the caller for sendEmail.
        Resources resources = context.getApplicationContext().getResources();
        String address = resources.getString(R.string.Email4221_address);
        String subject = resources.getString(R.string.Email4221_subject);
        String text = resources.getString(R.string.Email4221_text);
        BrowserUtils.sendEmail(context, address, subject, text);
        Analytics.trackEvent("Email", address, subject);
        Analytics.trackActivity("Email");
    }
}
