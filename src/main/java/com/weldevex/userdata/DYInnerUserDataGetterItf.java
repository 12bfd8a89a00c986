/*
 * Read-only view of the current user: section id, user id, secret and a JSON snapshot of them.
 */
package com.weldevex.userdata;

import org.json.JSONObject;

public interface DYInnerUserDataGetterItf
{
    String getSectionID();

    String getUserID();

    String getSecret();

    JSONObject toJson();
}
