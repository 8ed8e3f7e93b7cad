/* Stand-in for the Facebook SDK's HttpMethod (the SDK these files call is not served). */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
