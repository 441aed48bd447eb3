/*
 * Empty Application subclass that adds nothing to the base behaviour.
 */
package org.torteren.enablevaani;

import android.app.Application;

public class AnalyticsApplication extends Application {

}
