// Stand-in for HashtagView of the hashtag-view library (com.greenfrvr.hashtagview), which isn't
// available here. It is a horizontal LinearLayout, inflatable from XML, showing one TextView per
// item; tapping a tag calls every added TagsClickListener with that tag's original item
// (removeListeners drops them all).
package com.greenfrvr.hashtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HashtagView extends LinearLayout {

    /** Turns an item into the text of its tag. */
    public interface DataTransform<T> {
        CharSequence prepare(T item);
    }

    /** Told which item's tag was tapped. */
    public interface TagsClickListener {
        void onItemClicked(Object item);
    }

    private final List<TagsClickListener> clickListeners = new ArrayList<>();

    public HashtagView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public HashtagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the shown tags with one per item, labelled by transform.prepare(item). */
    public <T> void setData(List<T> list, DataTransform<T> transform) {
        removeAllViews();
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        for (final T item : list) {
            TextView tag = new TextView(getContext());
            tag.setText(transform.prepare(item));
            tag.setPadding(padding, padding / 2, padding, padding / 2);
            tag.setClickable(true);
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (TagsClickListener listener : new ArrayList<>(clickListeners)) {
                        listener.onItemClicked(item);
                    }
                }
            });
            addView(tag);
        }
    }

    public void addOnTagClickListener(TagsClickListener listener) {
        if (listener != null) {
            clickListeners.add(listener);
        }
    }

    public void removeListeners() {
        clickListeners.clear();
    }
}
