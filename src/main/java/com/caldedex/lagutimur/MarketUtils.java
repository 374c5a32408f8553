package com.caldedex.lagutimur;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device or the app's setup calls for, and opening a link with a fallback.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    /**
     * @return whether this is an Amazon device, which opens the Amazon Appstore
     */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @param link a store sub-link such as details?id=...
     * @return the link's id parameter, "" when it has none
     */
    public static String getAppId(final String link) {
        final String appId = Uri.parse(link).getQueryParameter("id");
        return appId == null ? "" : appId;
    }

    /**
     * @return whether the app is set up for an alternate store (R.string.alternate_market_link is set)
     */
    public static boolean isAlternateMarket() {
        return App.getContext().getString(R.string.alternate_market_link).length() > 0;
    }

    /**
     * @return the alternate store's link for the app id in {@code link}, "" when it has none
     */
    public static String getAlternateMarketLink(final Context context, final String link) {
        final String appId = getAppId(link);
        return appId.length() > 0 ? context.getString(R.string.alternate_market_link, appId) : "";
    }

    /**
     * Views uri, else fallbackUri; shows a toast when no activity handles either.
     */
    public static void openLink(final Context context, final String uri, final String fallbackUri) {
        if (!view(context, uri) && !view(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(final Context context, final String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
