/*
 * Empty class with no fields or methods, and not Serializable.
 */
package com.jalleno.lib.android.models.events;

public class StatusInfoEvent {
}
