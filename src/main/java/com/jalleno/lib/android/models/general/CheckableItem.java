package com.jalleno.lib.android.models.general;

import java.io.Serializable;

/**
 * Base of list items that can be ticked in a multi-choice list.
 */
public class CheckableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
