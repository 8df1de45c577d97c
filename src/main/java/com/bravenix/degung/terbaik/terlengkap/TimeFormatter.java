package com.bravenix.degung.terbaik.terlengkap;

import java.util.Locale;

final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * @return the time as m:ss, or as h:mm:ss from one hour
     */
    static String format(int millis)
    {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
