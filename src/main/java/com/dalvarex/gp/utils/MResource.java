/*
 * Looks up a resource id by name at run time; getIdentifier returns 0 when no such resource
 * exists.
 */
package com.dalvarex.gp.utils;

import android.content.Context;

public class MResource {
    /**
     * 按类型和名称取资源id，如 ("layout", "dialog_phone")
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
