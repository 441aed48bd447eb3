// Plain stand-in for Fabric (io.fabric.sdk.android), the Fabric/Crashlytics crash-reporting
// service, which isn't available here and isn't rebuilt. with() only records the kits it is given
// and returns; nothing is reported or sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits.clone())));
        return singleton;
    }
}
