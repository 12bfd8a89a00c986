/*
 * Whether the engine's context or its calling process holds the permission, compared with
 * PERMISSION_GRANTED.
 */
package com.weldevex.dyutils.permission;

import android.content.pm.PackageManager;

import com.weldevex.engine.DYEngine;

public class DYPermissionHelper
{
    public static boolean permissionExist(String permission)
    {
        return DYEngine.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
