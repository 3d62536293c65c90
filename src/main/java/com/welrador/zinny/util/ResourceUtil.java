/*
 * Wraps lookups of the app's own resources (strings, layouts, colors and drawables) so failures
 * return a fixed fallback instead of throwing. The name-based string methods turn a name into an
 * id through getResourceId and then call the id-based overloads. Id 0 means "no resource"
 * throughout: getIdentifier returns it for an unknown name, and every getter checks for it before
 * touching Resources.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrador.zinny.NZLog;

public final class ResourceUtil {

    private static final String TAG = "ResourceUtil";

    /**
     * A null context or id 0 gives "", an id with no matching resource gives "Not Defined String",
     * and any other exception gives "".
     */
    public static String getString(Context context, int resourceId) {
        try {
            if (context == null) {
                return "";
            }

            if (resourceId != 0) {
                try {
                    return context.getString(resourceId);
                } catch (Resources.NotFoundException e) {
                    NZLog.e(TAG, e.toString(), e);
                    return "Not Defined String";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return "";
        }
    }

    public static String getString(Context context, String resourceName) {
        try {
            if (context == null) {
                return "";
            }
            // An unknown name resolves to 0, which the id overload turns into "".
            int resourceId = getResourceId(context, resourceName, "string");
            return getString(context, resourceId);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return "";
    }

    /**
     * The args are passed to Context.getString for formatting; a missing id gives "Not Defined
     * String" and id 0 is logged and gives "".
     */
    public static String getString(Context context, int resourceId, Object... args) {
        try {
            if (context == null) {
                return "";
            }

            if (resourceId != 0) {
                try {
                    return context.getString(resourceId, args);
                } catch (Resources.NotFoundException e) {
                    NZLog.e(TAG, e.toString(), e);
                    return "Not Defined String";
                }
            } else {
                NZLog.e(TAG, "Not Found String: " + resourceId);
            }
            return "";
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return "";
    }

    public static String getString(Context context, String resourceName, Object... args) {
        try {
            if (context == null) {
                return "";
            }
            int resourceId = getResourceId(context, resourceName, "string");
            return getString(context, resourceId, args);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return "";
    }


    /**
     * Inflates with a null root, so the view is not attached and the root's layout params are not
     * applied; returns null on a null context or an InflateException.
     */
    public static View getLayout(Context context, int layoutId) {
        View view = null;
        try {
            if (context != null) {
                LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflator != null) {
                    view = inflator.inflate(layoutId, null);
                }
            }
        } catch (InflateException e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return view;
    }

    /**
     * With attachToRoot true, LayoutInflater returns the parent rather than the inflated view.
     */
    public static View getLayout(Context context, int xmlresourceId, ViewGroup viewgroup, boolean attachToRoot) {
        View view = null;
        try {
            if (context != null) {
                LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflator != null) {
                    view = inflator.inflate(xmlresourceId, viewgroup, attachToRoot);
                }
            }
        } catch (InflateException e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return view;
    }

    public static int getColor(Context context, int resourceId) {
        // Color.WHITE is the result whenever the context is null, the id is 0 or the color is not
        // found.
        int clr = Color.WHITE;
        try {
            if (context == null) {
                return clr;
            }

            if (resourceId != 0) {
                try {
                    clr = context.getResources().getColor(resourceId);
                } catch (Resources.NotFoundException e) {
                    NZLog.e(TAG, e.toString(), e);
                }
            } else {
                NZLog.e(TAG, "Not Found Color");
            }
        } catch (InflateException e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return clr;
    }


    public static Drawable getDrawable(Context context, int resourceId) {
        // Stays null for a null context, id 0 or a drawable that is not found, so callers must
        // check for null.
        Drawable drawable = null;
        try {
            if (context == null) {
                return drawable;
            }

            if (resourceId != 0) {
                try {
                    drawable = context.getResources().getDrawable(resourceId);
                } catch (Resources.NotFoundException e) {
                    NZLog.e(TAG, e.toString(), e);
                }
            } else {
                NZLog.e(TAG, "Not Found Drawable");
            }
        } catch (InflateException e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return drawable;
    }

    /**
     * Looks the name up in this app's package, e.g. ("app_name", "string") gives the id of
     * R.string.app_name; invalid arguments or an unknown name give 0.
     */
    public static int getResourceId(Context context, String name, String defType) {
        if (context == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(defType)) {
            NZLog.e(TAG, "Invalid Resource Param: " + context + " : " + name + " : " + defType);
            return 0;
        }

        int resId = context.getResources().getIdentifier(name, defType, context.getPackageName());
        if (resId == 0) {
            NZLog.e(TAG, "Not Found Resource: " + name + " : " + defType);
        }

        return resId;
    }
}
