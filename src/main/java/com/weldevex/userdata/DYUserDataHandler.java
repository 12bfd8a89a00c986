/*
 * Holds the secret and user id of the running engine, and merges user data that arrives as
 * DY_SET_USER_DATA events into one JSON object. The constructor settles the user id and then
 * publishes the new instance as the one getInnerUserData returns. onEvent and toJson are both
 * synchronized, so a snapshot never sees a merge that is only half applied. toJson hands out a
 * copy made by reparsing the data's string form.
 */
package com.weldevex.userdata;

import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user and section of the running engine. The secret key names the section.
 */
public class DYUserDataHandler extends DYAbstractEventsDispatcher implements DYInnerUserDataGetterItf
{
    /**
     * Written by every constructor, so the most recently constructed handler wins. It stays null
     * until one has run. Volatile so other threads see the latest instance.
     */
    private static volatile DYUserDataHandler sCurrent;

    private final String mSecret;
    private final String mUserId;
    private final JSONObject mUserData = new JSONObject();

    public DYUserDataHandler(String secret, String userId)
    {
        mSecret = secret;
        // The user id comes from the argument first, then from the stored preferences. Only when
        // neither has one is a random UUID made, and that new id is saved through
        // DYEngine.setUserIdToPref.
        if (userId == null)
        {
            userId = new DYPreferencesHelper().getUserId();
            if (userId == null)
            {
                userId = UUID.randomUUID().toString();
                DYEngine.setUserIdToPref(userId);
            }
        }
        mUserId = userId;
        sCurrent = this;
    }

    public static DYInnerUserDataGetterItf getInnerUserData()
    {
        return sCurrent;
    }

    @Override
    public String getSectionID()
    {
        return mSecret;
    }

    @Override
    public String getUserID()
    {
        return mUserId;
    }

    @Override
    public String getSecret()
    {
        return mSecret;
    }

    @Override
    public synchronized JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("sec", mSecret);
            json.put("uid", mUserId);
            // Reparsing gives the caller its own object, so later merges into mUserData do not
            // change a snapshot that was already returned.
            json.put("userData", new JSONObject(mUserData.toString()));
        }
        catch (JSONException ignore)
        {
        }
        return json;
    }

    @Override
    public String getName()
    {
        return "DYUserDataHandler";
    }

    @Override
    public synchronized void onEvent(DYEventMsgHolder holder)
    {
        // Only DY_SET_USER_DATA is handled; the default branch ignores every other event type.
        switch (holder.getEventType())
        {
            case DY_SET_USER_DATA:
                JSONObject data = holder.getDYSetUserDataEventMsg().getUserData();
                Iterator<String> keys = data.keys();
                try
                {
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        // New keys are merged into the existing data. A repeated key overwrites
                        // its old value. putOpt skips a Java null value, so the old value stays in
                        // place.
                        mUserData.putOpt(key, data.opt(key));
                    }
                }
                catch (JSONException ignore)
                {
                }
                break;
            default:
                break;
        }
    }
}
