/*
 * Turns a duration in seconds into clock text with two-digit minutes and seconds, adding an
 * unpadded hour part only when there are hours.
 */
package com.quasanor.VRSportTV.util;

public class TimeFormatter {

    /**
     * Examples: 3725 gives hour 1, minute 2, second 5 and "1:02:05"; 59 gives "00:59"; 0 and any
     * negative value give "00:00".
     */
    public static String formatDuration(int duration){
        StringBuilder builder = new StringBuilder();
        int hour = duration/3600;
        int minute = duration%3600/60;
        int second = duration%3600%60;
        if(hour>0){
            builder.append(hour).append(":");
        }
        if(minute>9){
            builder.append(minute).append(":");
        }else if(minute>0){
            builder.append("0").append(minute).append(":");
        }else {
            builder.append("00:");
        }
        if(second>9){
            builder.append(second);
        }else if(second>0){
            builder.append("0").append(second);
        }else {
            builder.append("00");
        }
        return builder.toString();
    }
}
