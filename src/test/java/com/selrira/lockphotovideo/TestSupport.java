package com.selrira.lockphotovideo;

import com.selrira.lockphotovideo.iap.BillingManager;

import java.lang.reflect.Field;

/**
 * BillingManager keeps the first Activity it is given for the life of the process; Robolectric
 * runs every test in one process with a new application, so each test drops it first.
 */
final class TestSupport {

    private TestSupport() {
    }

    static void resetBillingManager() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
