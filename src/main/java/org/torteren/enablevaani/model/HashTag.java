/*
 * Plain data holder pairing a resource list id with a display name.
 */
package org.torteren.enablevaani.model;

public class HashTag {
    public String resourcelist_id;
    public String display_name;
}
