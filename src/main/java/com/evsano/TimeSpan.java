/*
 * Splits the absolute gap between two dates into days, hours, minutes, seconds and milliseconds,
 * each field holding what remains after the larger units.
 */
package com.evsano;

import java.util.Date;

public class TimeSpan {

    public long days;
    public long hours;
    public long minutes;
    public long seconds;
    public long milliseconds;

    public TimeSpan(Date d1, Date d2) {
        // The order of the dates does not matter. E.g. 90061001 ms gives 1 day, 1 hour, 1 minute,
        // 1 second and 1 ms.
        long d = Math.max(d1.getTime(), d2.getTime()) - Math.min(d1.getTime(), d2.getTime());
        days = d / (1000 * 60 * 60 * 24);
        d = d % (1000 * 60 * 60 * 24);
        hours = d / (1000 * 60 * 60);
        d = d % (1000 * 60 * 60);
        minutes = d / (1000 * 60);
        d = d % (1000 * 60);
        seconds = d / (1000);
        d = d % (1000);
        milliseconds = d;
    }
}
