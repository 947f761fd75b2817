/*
 * Stand-in for the consent SDK's ConsentStatus (Google's consent library is not served from a registry
 * here). Only the constants the app uses.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
