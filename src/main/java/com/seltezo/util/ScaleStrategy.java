/*
 * Enumerates four named scaling strategies as constants, with no behavior attached.
 */
package com.seltezo.util;

public enum ScaleStrategy {

    SYSTEM_SMOOTH,

    CUSTOM_SMOOTH,

    SMART_INTERP,

    FAST_INTERP,

}
