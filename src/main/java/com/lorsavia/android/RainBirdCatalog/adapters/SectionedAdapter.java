/*
 * Flattens captioned child adapters into one list adapter in which each section takes a header row
 * and then its adapter's rows. getCount, getItem, getItemViewType and getView each walk the
 * sections in order and subtract each section's size from the position until it lands on a header
 * (position 0) or a child row (position - 1 in that child). Headers share view type 0 and are
 * disabled, while child view types are shifted past those of earlier sections. Section sizes are
 * read from the child adapters on every call, so nothing is cached between calls.
 */
package com.lorsavia.android.RainBirdCatalog.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows sections one after the other, each a header row followed by the rows of its own adapter.
 * Subclasses build the header view of each section.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private List<Section> sections = new ArrayList<Section>();

    /**
     * Builds the header of the section at index pos.
     */
    protected abstract View getSectionView(String section, int pos, View convertView, ViewGroup parent);

    public void addSection(String caption, Adapter adapter) {
        sections.add(new Section(caption, adapter));
        // The attached list then re-reads the count and view types; new sections are appended, so
        // earlier positions keep their place.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            // The +1 is the header row, so an empty adapter still yields a header: sections of 2
            // and 3 items give 3 + 4 = 7 rows.
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * The caption for a header row, else the item of the section's adapter.
     */
    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section.caption;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getItem(position - 1);
            }
            // With those sizes, position 4 is past A's 3 rows, so it becomes 1 in B, which is B's
            // item 0.
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // one for the headers, plus those of every section
        int total = 1;
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Section section : sections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                int type = section.adapter.getItemViewType(position - 1);
                // Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE, pass through unshifted.
                // If A has one type, A's rows are type 1 and B's start at 2.
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            // The offset grows by each section's type count, so no two sections share a type and
            // each child is handed only convertViews of its own types.
            typeOffset += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are type 0, so they are never clickable; areAllItemsEnabled returning false
        // makes the list ask about each row.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (Section section : sections) {
            if (position == 0) {
                // sectionIndex counts the sections passed so far and becomes the header's pos.
                return getSectionView(section.caption, sectionIndex, convertView, parent);
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
            sectionIndex++;
        }
        return null;
    }

    static class Section {
        String caption;

        Adapter adapter;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
}
