/* Stand-in for Google Analytics' HitBuilders: build the parameter maps of screen view and event
 * hits ("&t", "&ec", "&ea", "&el"). */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("&t", "screenview");
			return params;
		}
	}

	public static class EventBuilder {
		private String category;
		private String action;
		private String label;

		public EventBuilder setCategory(String category) {
			this.category = category;
			return this;
		}

		public EventBuilder setAction(String action) {
			this.action = action;
			return this;
		}

		public EventBuilder setLabel(String label) {
			this.label = label;
			return this;
		}

		public Map<String, String> build() {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("&t", "event");
			params.put("&ec", category);
			params.put("&ea", action);
			if (label != null) {
				params.put("&el", label);
			}
			return params;
		}
	}
}
