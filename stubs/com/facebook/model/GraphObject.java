/* Stand-in for the Facebook Android SDK's GraphObject: named properties of a graph answer. */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphObject {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
