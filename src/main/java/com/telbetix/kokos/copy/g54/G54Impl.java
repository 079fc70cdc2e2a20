/*
 * Formats a single Calendar instant, taken when the instance is created, as a date, a time or a
 * timestamp. Date and time use the Rome zone, and the UTC timestamp uses TIME_ZONE_UTC.
 */
package com.telbetix.kokos.copy.g54;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class G54Impl implements G54 {

    /**
     * Captured once, so every call on the same instance formats the same instant.
     */
    public final Calendar calendar = Calendar.getInstance();

    @Override
    public String getCurrentDate() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TIME_ZONE_ROME);

        return dateFormat.format(calendar.getTime());
    }

    @Override
    public String getCurrentTime() {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        timeFormat.setTimeZone(TIME_ZONE_ROME);

        return timeFormat.format(calendar.getTime());
    }

    @Override
    public String getTimestamp(G54TimestampFormat format) {

        return switch (format) {
            case UTC -> this.getUtcTimestamp();
            case I31 -> this.getI31Timestamp();
        };
    }

    private String getUtcTimestamp() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TIME_ZONE_UTC);

        return dateFormat.format(calendar.getTime());
    }

    private String getI31Timestamp() {

        // Milliseconds since the epoch, zero-padded to 15 digits: 1700000000000 becomes
        // "001700000000000".
        return String.format("%015d", calendar.getTimeInMillis());
    }
}
