package com.jalleno.lib.android.models.general;

import java.io.Serializable;

/**
 * A weekday's English name and its Calendar.DAY_OF_WEEK number (1 = Sunday to 7 = Saturday).
 */
public class DayOfWeek implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int id;

    public DayOfWeek(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
