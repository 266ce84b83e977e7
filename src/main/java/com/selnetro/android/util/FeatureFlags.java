/*
 * A single switch whose check currently always reports enabled.
 */
package com.selnetro.android.util;

public class FeatureFlags {

    public static boolean isEnabled() {
        return true;
    }

}
