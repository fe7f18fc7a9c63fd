/*
 * Lists three modes, ADD, EDIT and NONE; no behaviour is attached here.
 */
package com.jalleno.lib.android.enums;

public enum PillsReminderActionDialogModeEnum {
	ADD,
	EDIT,
	NONE
}
