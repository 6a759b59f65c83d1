// Stand-in for it.tidalwave's Android port of javax.xml.datatype.Duration (no registry serves
// it): hands on to the platform's javax.xml.datatype.Duration. Written for this project from its
// callers.
package it.tidalwave.android.javax.xml.datatype;

import java.util.Date;

public class Duration {

    private final javax.xml.datatype.Duration duration;

    public Duration(javax.xml.datatype.Duration duration) {
        this.duration = duration;
    }

    /**
     * Adds this duration to the given date, in place.
     */
    public void addTo(Date date) {
        duration.addTo(date);
    }

    public int getYears() {
        return duration.getYears();
    }

    public int getMonths() {
        return duration.getMonths();
    }

    public int getDays() {
        return duration.getDays();
    }

    public int getHours() {
        return duration.getHours();
    }

    public int getMinutes() {
        return duration.getMinutes();
    }

    public int getSeconds() {
        return duration.getSeconds();
    }
}
