// Plain stand-in for Crashlytics (com.crashlytics.android), the Fabric/Crashlytics crash-reporting
// service, which isn't available here and isn't rebuilt. It is only a Kit to hand to Fabric.with();
// no crashes are collected or sent anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
