/*
 * Wraps one item map sent by the server. Its initialize hook does nothing, and all reading goes
 * through the inherited get.
 */
package com.pridemex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * One delivered item, as the server sent it.
 */
public class SKItem extends SKObject {
    private static final long serialVersionUID = 3368046596958934771L;

    static void initialize(Context context) {
    }

    SKItem(Map<String, Object> m) {
        super(m);
    }
}
