/*
 * Callback that hands a JSONObject message to an implementer to update an item.
 */
package com.torviro.troopim.Global.Listner;

import org.json.JSONObject;

public interface UpdateViews {
    public void updateTheItem(JSONObject message);
}
