package com.jalleno.lib.android.models.ws;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.models.general.CheckableItem;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.RxConstants;

import java.io.Serializable;

/**
 * One repeat prescription order line. The server fields are @Expose because the cached replies
 * are re-read with only exposed fields; the linked drug, row type, list index and the
 * status-changed flag live only on the device. created and updated are milliseconds, 0 when
 * unknown.
 */
public class Repeat extends CheckableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("drugname")
    private String drugName;

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("quantity")
    private int quantity;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("created")
    private long created;

    @Expose
    @SerializedName("updated")
    private long updated;

    @Expose
    @SerializedName("amp")
    private String amp;

    @Expose
    @SerializedName("ampp")
    private String ampp;

    @Expose
    @SerializedName("vmp")
    private String vmp;

    @Expose
    @SerializedName("vmpp")
    private String vmpp;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("size")
    private String size;

    @Expose
    @SerializedName("strength")
    private String strength;

    private Drug drug;

    private RepeatsAdapter.RepeatType repeatType;

    private int indexOnList;

    /**
     * Set when a fresh reply shows a status other than the cached one.
     */
    private boolean statusChanged;

    public Repeat() {
    }

    public Repeat(String drugName, String reason, int quantity, int indexOnList) {
        this.drugName = drugName;
        this.reason = reason;
        this.quantity = quantity;
        this.indexOnList = indexOnList;
    }

    public long getId() {
        return id;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * Marks the status as changed since the cached reply; the server's updated time is kept.
     */
    public void setStatusChanged(boolean statusChanged) {
        this.statusChanged = statusChanged;
    }

    public String getAmp() {
        return amp;
    }

    public String getAmpp() {
        return ampp;
    }

    public String getVmp() {
        return vmp;
    }

    public String getVmpp() {
        return vmpp;
    }

    public String getCode() {
        return code;
    }

    public String getSize() {
        return size;
    }

    public String getStrength() {
        return strength;
    }

    public Drug getDrug() {
        return drug;
    }

    public void setDrug(Drug drug) {
        this.drug = drug;
    }

    public RepeatsAdapter.RepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(RepeatsAdapter.RepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public int getIndexOnList() {
        return indexOnList;
    }

    /**
     * The status with its first letter upper-cased, e.g. "submitted" gives "Submitted". Empty when
     * there is no status.
     */
    public String getStatusTranslated(Context context) {
        if (status == null || status.isEmpty()) {
            return "";
        }
        return status.substring(0, 1).toUpperCase(RxConstants.LOCALE) + status.substring(1);
    }

    /**
     * Red for cancelled, grey for the other finished statuses (collected, delivered, archive), and
     * the branding primary colour, or black without one, while the order is in progress.
     */
    public int getStatusColor(Context context) {
        if (RxConstants.OrderStatusConstants.CANCELLED.equalsIgnoreCase(status)) {
            return Color.RED;
        } else if (RxConstants.OrderStatusConstants.COLLECTED.equalsIgnoreCase(status)
                || RxConstants.OrderStatusConstants.DELIVERED.equalsIgnoreCase(status)
                || RxConstants.OrderStatusConstants.ARCHIVE.equalsIgnoreCase(status)) {
            return Color.GRAY;
        }
        Integer primaryColor = BrandingUtils.getInstance(context).getPrimaryColor();
        return primaryColor != null ? primaryColor : Color.BLACK;
    }
}
