/*
 * Declares date, time and timestamp accessors, plus the two time zones the implementation formats
 * in.
 */
package com.telbetix.kokos.copy.g54;

import java.util.TimeZone;

public interface G54 {

    TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC+0");
    TimeZone TIME_ZONE_ROME = TimeZone.getTimeZone("Europe/Rome");

    String getCurrentDate();
    String getCurrentTime();
    String getTimestamp(G54TimestampFormat format);
}
