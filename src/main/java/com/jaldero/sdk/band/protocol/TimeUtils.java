/*
 * Handles clock-time arithmetic on "H:mm" strings, same-day checks on epoch milliseconds, and
 * three-byte dates (day, month, year minus 2000) used in PacketBuilder payloads.
 */
package com.jaldero.sdk.band.protocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Crossing midnight wraps. "23:30" to "01:10" gives hour -22 and min -20, borrowing to -23 and
     * 40, then +24 gives 1 hour 40, so 100. Equal times give 0. A string without a colon, or with
     * non-numeric parts, throws NumberFormatException.
     */
    public static int minutesBetween(String startTime, String endTime) {
        String[] startData = startTime.split(":");
        String[] endData = endTime.split(":");

        if ( startData.length < 2 || endData.length < 2) {
            throw new NumberFormatException();
        }

        int startHour = Integer.valueOf(startData[ 0 ]);
        int startMin = Integer.valueOf(startData[ 1 ]);

        int endHour = Integer.valueOf(endData[ 0 ]);
        int endMin = Integer.valueOf(endData[ 1 ]);

        int hour = endHour - startHour;
        int min = endMin - startMin;

        if ( min < 0 ) {
            hour -= 1;
            min += 60;
        }

        if ( hour < 0 )
            hour += 24;

        return hour * 60 + min;
    }

    public static boolean isSameDay(long date) {
        // Both timestamps are formatted as year-month-day in the default time zone, so equality
        // means the same calendar day.
        String sDay = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        String oDay = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(date));
        return sDay.equals(oDay);
    }

    public static byte[] todayDate() {
        byte[] buf = new byte[3];
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, hence the +1; the year byte holds the year minus 2000.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        buf[0] = (byte) day;
        buf[1] = (byte) month;
        buf[2] = (byte) (year - 2000);
        return buf;
    }

    public static byte[] yesterdayDate() {
        byte[] buf = new byte[3];
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        buf[0] = (byte) day;
        buf[1] = (byte) month;
        buf[2] = (byte) (year - 2000);
        return buf;
    }
}
