package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Starts the activity, in a new task when the context is not an activity.
     */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
