/*
 * Stands for HitBuilders of Google Analytics for Android (com.google.android.gms.analytics), an
 * outside library no registry serves. Builds the hit maps that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hit parameter maps.
 */
public class HitBuilders {

	/** Hit field holding the hit type. */
	public static final String HIT_TYPE = "&t";

	/** Collects hit fields. */
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> fields = new HashMap<String, String>();

		protected HitBuilder(String hitType) {
			fields.put(HIT_TYPE, hitType);
		}

		@SuppressWarnings("unchecked")
		protected T set(String name, String value) {
			fields.put(name, value);
			return (T) this;
		}

		/** Custom dimension with the given index (from 1). */
		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	/** A screen view hit (the older name of the screen view builder). */
	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	/** An event hit with category, action and label. */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
