/*
 * Gives the application's label resource id and turns a string resource id back into text;
 * Audio51949 keeps the id in appId and uses the resolved name as the fallback share text.
 */
package com.mivorio.dev455241.app414934;

import android.content.Context;

/** The app's id (its label resource) and the name it stands for. */
public final class AppIdProvider {

    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
