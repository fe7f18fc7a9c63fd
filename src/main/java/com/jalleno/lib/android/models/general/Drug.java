/*
 * Holds one drug's catalogue fields plus the user's amount, reason and list position. Instances
 * are compared with isDrugEqual, since equals is not overridden and so compares identity, and are
 * copied with clone. The checked flag inherited from CheckableItem goes along with both
 * serialization and clone.
 */
package com.jalleno.lib.android.models.general;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A drug from the local drugs database (code, name, strength, form, size and the four dm+d
 * identifiers), with the amount and reason the user chose for an order or a pill reminder.
 */
public class Drug extends CheckableItem implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private String fullName;
    private String strength;
    private String form;
    private String size;
    private String amp;
    private String ampp;
    private String vmp;
    private String vmpp;
    /**
     * The count chosen for the drug takes part in isDrugEqual, so the same drug at 28 and at 56
     * counts as two different entries.
     */
    private int amount;
    private String reasonForOrdering;
    /**
     * Position of the item in the list it was picked from; isDrugEqual ignores it.
     */
    private int indexOnList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getAmp() {
        return amp;
    }

    public void setAmp(String amp) {
        this.amp = amp;
    }

    public String getAmpp() {
        return ampp;
    }

    public void setAmpp(String ampp) {
        this.ampp = ampp;
    }

    public String getVmp() {
        return vmp;
    }

    public void setVmp(String vmp) {
        this.vmp = vmp;
    }

    public String getVmpp() {
        return vmpp;
    }

    public void setVmpp(String vmpp) {
        this.vmpp = vmpp;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getReasonForOrdering() {
        return reasonForOrdering;
    }

    public void setReasonForOrdering(String reasonForOrdering) {
        this.reasonForOrdering = reasonForOrdering;
    }

    public int getIndexOnList() {
        return indexOnList;
    }

    public void setIndexOnList(int indexOnList) {
        this.indexOnList = indexOnList;
    }

    /**
     * Same drug (code and full name) in the same amount.
     */
    public boolean isDrugEqual(Drug drug) {
        // TextUtils.equals treats two nulls as equal, so drugs with no code or full name still
        // match each other; strength, form, reason, checked state and list position are ignored.
        return drug != null && amount == drug.amount && TextUtils.equals(code, drug.code)
                && TextUtils.equals(fullName, drug.fullName);
    }

    /**
     * A field-by-field copy; all fields are immutable values.
     */
    @Override
    public Drug clone() {
        try {
            // Object.clone copies every field, including the checked flag inherited from
            // CheckableItem, so a copy starts ticked if the source was.
            return (Drug) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because Drug implements Cloneable, so the checked exception
            // becomes an error rather than being declared.
            throw new AssertionError(e);
        }
    }
}
