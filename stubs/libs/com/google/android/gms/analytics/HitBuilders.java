/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (the host is
 * absent on these machines): builds the field map of an event or screen view hit.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	/** Hit field that carries the hit type */
	private static final String HIT_TYPE = "&t";

	public static class EventBuilder {
		private final Map<String, String> fields = new LinkedHashMap<>();

		public EventBuilder() {
			fields.put(HIT_TYPE, "event");
		}

		public EventBuilder setCategory(final String category) {
			fields.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(final String action) {
			fields.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(final String label) {
			fields.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<>(fields);
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			final Map<String, String> fields = new LinkedHashMap<>();
			fields.put(HIT_TYPE, "screenview");
			return fields;
		}
	}
}
