/*
 * Holds a single debug switch for the module, fixed at false.
 */
package com.lanvavik.sdk.im;

public class ModuleConfig {
    public static final boolean DEBUG = false;
}
