/*
 * Stand-in for LitePal's application class (LitePal is not served by any registry). Named in the
 * manifest as the application, as a LitePal app is set up; it hands its Context to DataSupport.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * This gives null before onCreate, unlike LitePal, which throws.
     */
    public static Context getContext() {
        return context;
    }
}
