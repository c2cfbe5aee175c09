/*
 * Gets one result as a raw Map, with unchecked key and value types.
 */
package app.helpers;

import java.util.Map;

public interface MapCallback {
    void onResult(Map map);
}
