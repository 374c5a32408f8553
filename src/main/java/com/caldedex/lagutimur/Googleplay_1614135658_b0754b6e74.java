/*
 * Opens the app store page named by a string resource, choosing the store through MarketUtils
 * checks: the Amazon store by app ID, an alternate market link, or the Play Store scheme with a
 * web fallback.
 */
package com.caldedex.lagutimur;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1614135658_b0754b6e74 {
    public void runIntent(final Context context) {
        final String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1614135658_b0754b6e74_sublink);
        // The Amazon check wins over the alternate-market check, and the Play Store branch is the
        // default; there, links starting with details? or developer? fall back to the http apps
        // path, dev? to the https apps path, and any other link to the store root.
        if (MarketUtils.isAmazon()) {
            // Amazon
            String appID = MarketUtils.getAppId(link);
            // An empty app ID means no store link can be built, so a short toast is shown instead.
            if (appID.length() > 0) {
                MarketUtils.openLink(context,"amzn://apps/" + appID,
                        "http://www.amazon.com/gp/mas/dl/" + appID);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateMarket()) {
            String targetLink = MarketUtils.getAlternateMarketLink(context, link);
            // A null or empty link does nothing and shows no message.
            if (targetLink != null && !targetLink.equals("")) {
                MarketUtils.openLink(context, targetLink, targetLink);
            }
        } else {
            // Use the market:// scheme for Google Play Store, with the web link below as the fallback
            MarketUtils.openLink(context, "market://" + link,
                    (link.startsWith("details?") || link.startsWith("developer?") ? "http://play.google.com/store/apps/"
                            : (link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + link);
        }
    }
}
