/*
 * Gives a list of Reminder items one serializable type, so a JSON array parses straight into it.
 */
package com.jalleno.lib.android.models.ws;

import com.jalleno.lib.android.models.general.Reminder;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseReminder extends ArrayList<Reminder> implements Serializable {

    private static final long serialVersionUID = 1L;

}
