/*
 * Robolectric tests for Googleplay_1614135658_b0754b6e74.runIntent, which should open this app's
 * store page. Each test registers one fake activity that views chosen URI schemes, calls runIntent
 * with a context, then reads the started intent and the latest toast from Robolectric shadows. The
 * cases are the market link, the http fallback, the amzn link on an Amazon-manufacturer build, and
 * the failure toast.
 */
package com.caldedex.lagutimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends AppTest {
    private final ComponentName store = new ComponentName("com.example.store", "com.example.store.Open");

    @Before
    public void checkActivities() {
        // With checking on, startActivity throws when no registered activity resolves the intent,
        // so unhandled schemes really fail instead of being recorded as started.
        shadowOf(app).checkActivities(true);
    }

    /** Lets an activity view links of these schemes. */
    private void handle(String... schemes) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The activity must exist before a filter can be attached to it.
        packages.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(store, filter);
    }

    /**
     * Each call consumes one started intent, so a second call returning null proves nothing else
     * was started.
     */
    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** A context whose store sub-link is the given one. */
    private Context withLink(final String link) {
        Resources res = app.getResources();
        // Only the sub-link id is overridden, so runIntent builds its link from the given text
        // while every other string resolves normally.
        final Resources linked = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1614135658_b0754b6e74_sublink ? link : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself keeps the overridden resources in use if runIntent
                // switches to the application context.
                return this;
            }

            @Override
            public Resources getResources() {
                return linked;
            }
        };
    }

    @Test
    public void opensGooglePlayPage() throws Exception {
        handle("market", "http");

        new Googleplay_1614135658_b0754b6e74().runIntent(app);

        Intent intent = opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.caldedex.lagutimur", intent.getDataString());
        // The application context is not an Activity, so starting an activity from it needs a new
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(opened());
    }

    @Test
    public void opensWebPageWhenNoStoreApp() throws Exception {
        handle("http");

        new Googleplay_1614135658_b0754b6e74().runIntent(app);

        assertEquals("http://play.google.com/store/apps/details?id=com.caldedex.lagutimur", opened().getDataString());
        // The http fallback succeeded, so no failure toast is shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void amazonDeviceOpensAmazonAppstore() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        handle("amzn");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new Googleplay_1614135658_b0754b6e74().runIntent(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("amzn://apps/com.caldedex.lagutimur", intent.getDataString());
        // With an Activity context, the new-task flag stays off.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void toastWhenLinkCannotOpen() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        handle("amzn", "http");
        // Even with amzn and http handled, this sub-link starts nothing and shows the failure
        // toast.
        new Googleplay_1614135658_b0754b6e74().runIntent(withLink("search?q=audio"));
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Resetting stops the first toast from satisfying the second assertion.
        ShadowToast.reset();
        ShadowBuild.setManufacturer("Google");
        // With the store activity removed, no scheme resolves, so both market and http fail.
        shadowOf(app.getPackageManager()).removeActivity(store);
        new Googleplay_1614135658_b0754b6e74().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
