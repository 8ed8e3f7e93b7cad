/* Stand-in for the Facebook SDK's GraphUser (the SDK these files call is not served): a user's JSON. */
package com.facebook;

public interface GraphUser extends GraphObject {
}
