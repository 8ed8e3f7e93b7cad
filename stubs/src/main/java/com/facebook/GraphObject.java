/* Stand-in for the Facebook SDK's GraphObject (the SDK these files call is not served): a JSON object. */
package com.facebook;

import org.json.JSONObject;

public interface GraphObject {
	void setProperty(String propertyName, Object propertyValue);

	JSONObject getInnerJSONObject();
}
