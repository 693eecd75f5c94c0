package com.mivorio.dev130378.app151528;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands links and messages on to other apps.
 */
public final class BrowserUtils {
    private BrowserUtils() {
    }

    /** Opens an email app on a new message, or says that none is set up. */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The intent that hands a link on to the app for its scheme: sms: and smsto: links start a new
     * message to their number, others are viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /** Views the URL in the app that takes it, a browser for a web page; throws when none does. */
    public static void openUrl(Context context, String url) {
        IntentUtils.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's own page that a mivorio://Page/file link names, at the bundled file when
     * the link has one. False when the app has no such page.
     */
    public static boolean tryOpenUri(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        String path = uri.getPath();
        if (path != null && path.length() > 1) {
            intent.putExtra("com.mivorio.dev130378.app151528.NAVIGATION_PAGE", path);
        }
        if (uri.getHost() == null || context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        IntentUtils.startActivity(context, intent);
        return true;
    }
}
