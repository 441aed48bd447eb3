// Plain stand-in for Fabric's Kit (io.fabric.sdk.android), part of the Fabric/Crashlytics
// crash-reporting service, which isn't available here and isn't rebuilt. A Kit is something
// handed to Fabric.with(); it has no behaviour of its own.
package io.fabric.sdk.android;

public abstract class Kit {
}
