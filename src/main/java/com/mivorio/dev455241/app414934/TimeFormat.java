package com.mivorio.dev455241.app414934;

import java.util.Locale;

/** Formats a play time in milliseconds as "m:ss", or "h:mm:ss" from one hour up. */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int millis)
    {
        // Negative times show as 0:00, and partial seconds are dropped. For example, 3725999 ms
        // gives 3725 s, and 3725 s formats as "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;

        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Minutes are not padded below an hour, so 59999 ms gives "0:59". Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
