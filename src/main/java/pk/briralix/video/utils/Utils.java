/*
 * Static helpers: the request timeout shared by every request, a parser that turns ISO 8601 video
 * durations into clock text, and a switch that shows or hides an AdMob banner.
 */
package pk.briralix.video.utils;

import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    // Timeout of every request, in milliseconds
    public static final int ARG_TIMEOUT_MS = 20000;

    /**
     * Each unit is optional but must come in H, M, S order; a day part (P1DT2H) or a fraction
     * (PT1.5S) makes the match fail.
     */
    private static final Pattern DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /**
     * Turns an ISO 8601 duration such as PT4M13S into the clock form 04:13, with hours in front
     * when there are any (PT1H2M3S gives 01:02:03).
     */
    public static String getTimeFromString(String duration) {
        Matcher matcher = DURATION.matcher(duration);
        if (!matcher.matches()) {
            // A null argument never reaches this line: Pattern.matcher throws
            // NullPointerException.
            return "00:00";
        }
        // Minutes aren't folded into hours and %02d only pads: PT90M gives 90:00, and PT1H gives
        // 01:00:00, since missing groups read as 0.
        String time = String.format("%02d:%02d", toInt(matcher.group(2)), toInt(matcher.group(3)));
        return matcher.group(1) == null ? time : String.format("%02d:", toInt(matcher.group(1))) + time;
    }

    private static int toInt(String number) {
        // More digits than an int holds make parseInt throw NumberFormatException.
        return number == null ? 0 : Integer.parseInt(number);
    }

    /**
     * Shows or hides the banner and returns whether it is shown.
     */
    public static boolean admobVisibility(AdView ad, boolean isInDebugMode) {
        // The flag alone decides: false sets GONE, so the banner takes no space, and false is
        // returned.
        ad.setVisibility(isInDebugMode ? View.VISIBLE : View.GONE);
        return isInDebugMode;
    }
}
