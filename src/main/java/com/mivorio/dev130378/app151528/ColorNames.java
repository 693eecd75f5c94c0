/*
 * Finds the label resource that names an activity's page and turns a label id into its text, so
 * getDefault's result can be passed straight to getName.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Names a page by its label: getDefault gives the page's label resource, getName its text.
 */
public final class ColorNames {
    private ColorNames() {
    }

    public static int getDefault(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // A zero labelRes means the activity declares no label of its own, so the
            // application's label is used instead.
            return info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().labelRes;
        }
    }

    public static String getName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
