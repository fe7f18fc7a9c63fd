/*
 * Lazily created shared holder for draft reminder edits: a drug list, the reminder and its list
 * position, and the drug being edited with its position. The edited-drug position is -1 when
 * nothing is being edited, and clearEditedDrugData restores that. The drug list and the reminder
 * are cleared separately.
 */
package com.jalleno.lib.android.utils;

import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.general.Reminder;

import java.util.ArrayList;
import java.util.List;

public class TemporaryPillsReminderProperties {
	
	private List<Drug> drugs = new ArrayList<Drug>();
	private Reminder reminder = null;
	
	private int reminderPosition = 0;
	
	private Drug editedDrug;
	private int editedDrugPosition = -1;
	
	private static TemporaryPillsReminderProperties instance = null;
	
	public static TemporaryPillsReminderProperties getInstance() {
		if ( instance == null ) {
			instance = new TemporaryPillsReminderProperties();
		}
		return instance;
	}
	
	public List<Drug> getDrugs() {
		return drugs;
	}

	public void addDrug(Drug drug) {
		drugs.add(drug);
	}
	
	/**
	 * Takes a list index and throws IndexOutOfBoundsException outside 0 to size-1.
	 */
	public void setNewDrug(Drug drug, int position) {
		drugs.set(position, drug);
	}

	/**
	 * The int overload of List.remove removes by index, not by object, and also throws on an index
	 * out of range.
	 */
	public void deleteDrug(int position) {
		drugs.remove(position);
	}
	
	public void clearList() {
		drugs.clear();
	}

	public Reminder getReminder() {
		return reminder;
	}

	public void setReminder(Reminder reminder) {
		this.reminder = reminder;
	}
	
	public void clearReminder() {
		this.reminder = null;
	}

	public void setReminderPosition(int reminderPosition) {
		this.reminderPosition = reminderPosition;
	}

	public int getReminderPosition() {
		return reminderPosition;
	}

	public Drug getEditedDrug() {
		return editedDrug;
	}

	public void setEditedDrug(Drug editedDrug) {
		this.editedDrug = editedDrug;
	}

	public int getEditedDrugPosition() {
		return editedDrugPosition;
	}

	public void setEditedDrugPosition(int editedDrugPosition) {
		this.editedDrugPosition = editedDrugPosition;
	}
	
	public void clearEditedDrugData() {
		this.editedDrug = null;
		this.editedDrugPosition= -1;
	}

}
