package com.jalleno.lib.android.models.ws;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseOrders extends BaseJsonResponse {

    private static final long serialVersionUID = 1L;

    @Expose
    private Payload payload;

    /**
     * Puts the repeats of every pharmacy group into one list. Returns null rather than an empty
     * list when there are no groups or every group is empty or has no repeats list.
     */
    public ArrayList<Repeat> getAllOrders() {

        ArrayList<Repeat> repeats = new ArrayList<Repeat>();

        ArrayList<RepeatOrdersGroup> groups = getPrescriptionsGroups();

        if (groups != null) {

            for (RepeatOrdersGroup group: groups) {

                if (group.getRepeats() != null) {
                    repeats.addAll(group.getRepeats());
                }

            }

        }

        return repeats.isEmpty() ? null : repeats;

    }

    public ArrayList<RepeatOrdersGroup> getPrescriptionsGroups() {

        return payload != null ? payload.prescriptions : null;

    }

    private class Payload implements Serializable {

        private static final long serialVersionUID = 1L;

        @Expose
        private ArrayList<RepeatOrdersGroup> prescriptions;

    }

}
