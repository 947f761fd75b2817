/*
 * Stand-in for the consent SDK's DebugGeography. Only the constant the app uses.
 */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA
}
