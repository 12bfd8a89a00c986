package com.weldevex.http.messages;

import com.weldevex.os.info.DYDeviceAndOs;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.userdata.DYInnerUserDataGetterItf;

import org.json.JSONException;
import org.json.JSONObject;

import static com.weldevex.settings.DYSettingsHandler.getSettings;
import static com.weldevex.userdata.DYUserDataHandler.getInnerUserData;

/**
 * A message for the server. Its body is {"type", "sec", "uid", "device", "data"}: the type's name,
 * the section and user of the running engine, the device, and the message's own data. The type
 * names the endpoint, under scheme + rest host.
 */
public class DYHttpBaseMsg
{
    public enum DYHttpMsgType
    {
        MSG_PAGE_VIEW("/collect"),
        MSG_TRACK_EVENT("/collect"),
        MSG_TRACK_SMART_OBJECT("/collect"),
        MSG_TRACK_SMART_ACTION("/collect"),
        MSG_TRACK_RCOM("/collect"),
        MSG_PUSH_NOTIFICATION_ID("/collect"),
        MSG_PUSH_SUBSCRIPTION("/collect"),
        MSG_SET_AFFINITIES("/collect"),
        MSG_SET_USER_DATA("/collect"),
        MSG_ERROR_LOG("/collect"),
        MSG_GET_RECOMMENDATIONS("/recommendations"),
        MSG_PRODUCT_ACTIVITY("/productActivity");

        private final String mPath;

        DYHttpMsgType(String path)
        {
            mPath = path;
        }
    }

    private final DYHttpMsgType mType;
    private final JSONObject mData;

    public DYHttpBaseMsg(DYHttpMsgType type, JSONObject data)
    {
        mType = type;
        mData = data;
    }

    public String getUrl()
    {
        DYSettingsGetterItf settings = getSettings();
        return settings.getBackendScheme() + settings.getRcomHost() + mType.mPath;
    }

    public JSONObject toJson() throws JSONException
    {
        DYInnerUserDataGetterItf user = getInnerUserData();
        JSONObject device = new JSONObject()
                .put("manufacturer", DYDeviceAndOs.getDeviceManufacturer())
                .put("osVersion", DYDeviceAndOs.getOsVersion())
                .put("osName", DYDeviceAndOs.getOsVersionName())
                .put("language", DYDeviceAndOs.getLanguage())
                .put("networkType", DYDeviceAndOs.getNetworkType())
                .put("battery", DYDeviceAndOs.getRemainingBatteryPercentage())
                .put("screenDpi", DYDeviceAndOs.getScreenDpi());

        // put with a null value leaves the key out: a null data or user sends no such key.
        return new JSONObject()
                .put("type", mType.name())
                .put("sec", user != null ? user.getSectionID() : null)
                .put("uid", user != null ? user.getUserID() : null)
                .put("device", device)
                .put("data", mData);
    }
}
