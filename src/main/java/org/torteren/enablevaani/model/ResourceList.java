/*
 * Describes one resource list, such as the downloads list LocalData builds with id "0", together
 * with its items and linked resource descriptors. Gson uses the no-argument constructor, so fields
 * missing from the JSON keep its defaults; id and position start null. removeNullsFromItems then
 * patches any remaining nulls on the list and on every item in it.
 */
package org.torteren.enablevaani.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.torteren.enablevaani.R;
import org.torteren.enablevaani.helper.AppUtil;

public class ResourceList {
    private String id;
    private String description;
    private String image;
    private String name;
    private Integer position;
    private String resource_url;
    private String ticker;
    private String type;
    public List<Item> item_List;
    public List<ResourcesWrapper.ResourceDesc> linked_rs;
    /**
     * Permission flags kept as a string; the default is "1111", while LocalData's downloads list
     * passes "1110".
     */
    public String perms;

    public ResourceList() {
        this.description = "";
        this.image = "";
        this.name = "";
        this.resource_url = "";
        this.ticker = "";
        this.type = "";
        this.item_List = new ArrayList<>();
        this.linked_rs = new ArrayList<>();
        this.perms = "1111";
    }

    /**
     * Calls the default constructor so the lists exist, then copies the given items and links into
     * them, so later changes to the caller's lists do not reach this object; a null list argument
     * makes addAll throw NullPointerException.
     */
    public ResourceList(String id, String description, String image, String name, int position,
                        String resource_url, String ticker, String type, List<Item> item_List,
                        List<ResourcesWrapper.ResourceDesc> linked_rs, String perms) {
        this();
        this.id = id;
        this.description = description;
        this.image = image;
        this.name = name;
        this.position = position;
        this.resource_url = resource_url;
        this.ticker = ticker;
        this.type = type;
        this.item_List.addAll(item_List);
        this.linked_rs.addAll(linked_rs);
        this.perms = perms;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }


    public List<Item> getItem_List() {
        return item_List;
    }

    /**
     * Replaces the list by reference, unlike the full constructor, which copies.
     */
    public void setItem_List(List<Item> item_List) {
        this.item_List = item_List;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns 0 for a position left null by the no-argument constructor or by Gson, instead of
     * failing while unboxing.
     */
    public int getPosition() {
        return position == null ? 0 : position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getResource_url() {
        return resource_url;
    }

    public void setResource_url(String resource_url) {
        this.resource_url = resource_url;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    /**
     * Gives each null field of this list a default: resource_url is built by
     * AppUtil.formRequestUrl from the default_s3_url resource, type becomes "CHANNEL" and perms
     * "1111"; id and position are not patched. Null lists are replaced before the loop so it never
     * iterates over null, and the loop then patches every item in the list.
     */
    public void removeNullsFromItems(Context context) {
        if (image == null) {
            image = "mv_logo.jpeg";
        }
        if (name == null) {
            name = context.getString(R.string.not_available);
        }
        if (ticker == null) {
            ticker = context.getString(R.string.not_available);
        }
        if (description == null) {
            description = context.getString(R.string.not_available);
        }
        if (resource_url == null) {
            resource_url = AppUtil.formRequestUrl(context,context.getString(R.string.default_s3_url));
        }
        if (type == null) {
            type = "CHANNEL";
        }
        if(perms == null){
            perms = "1111";
        }
        if(linked_rs == null){
            linked_rs = new ArrayList<>();
        }
        if(item_List == null){
            item_List = new ArrayList<>();
        }
        for (Item item : item_List) {
            item.removeNulls(context);
        }
    }
}
