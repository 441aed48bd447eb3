/*
 * Declares a marker interface with no methods to implement.
 */
package org.torteren.enablevaani.interfaces;

public interface YouTubeInterface {}
