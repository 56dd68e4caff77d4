/*
 * Holds one storage location parsed from JSON; org.json's opt getters turn absent keys into an
 * empty string for name and displayname and 0 for id and parent, so construction does not throw on
 * missing fields.
 */
package nl.jaltetor.warehousemanagement;

import org.json.JSONObject;

public class StorageLocation {
    String mName;
    Integer mId;
    Integer mParentId;
    String mDisplayName;

    public StorageLocation(JSONObject info){
        mName = info.optString("name");
        mId = info.optInt("id");
        mParentId = info.optInt("parent");
        mDisplayName = info.optString("displayname");
    }

    public String getName(){
        return mName;
    }

    public Integer getId(){
        return mId;
    }

    public Integer getParentId(){
        return mParentId;
    }

    public String getDisplayName(){
        return mDisplayName;
    }
}
