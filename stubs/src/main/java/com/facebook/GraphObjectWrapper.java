/* Stand-in for the Facebook SDK's GraphObjectWrapper (the SDK these files call is not served). */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphObjectWrapper {
	public static <T extends GraphObject> T createGraphObject(Class<T> graphObjectClass) {
		return graphObjectClass.cast(wrap(new JSONObject()));
	}

	static GraphUser wrap(final JSONObject json) {
		return new GraphUser() {
			public void setProperty(String propertyName, Object propertyValue) {
				try {
					json.put(propertyName, propertyValue);
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}

			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}
}
