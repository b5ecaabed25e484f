package util;

import java.util.HashMap;

/**
 * The attributes of one event, by name.
 */
public class AttributeMap extends HashMap<String, Object> {

    /**
     * The capacity goes straight to HashMap, and the map still grows past it.
     */
    public AttributeMap(int initialCapacity) {
        super(initialCapacity);
    }
}
