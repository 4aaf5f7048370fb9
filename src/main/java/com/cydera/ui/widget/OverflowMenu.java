/*
 * Wraps a modal ListPopupWindow whose ArrayAdapter reads straight from the items list, so adapter
 * positions and items stay in step. The setters configure the popup or this object's fields and
 * return this for chaining. setAnchorView must come before show for the TOP placement to apply. A
 * click dismisses the popup and then passes the clicked Item to the listener, if one is set;
 * release dismisses the popup and drops the anchor and listener.
 */
package com.cydera.ui.widget;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of items anchored to a view (a ListPopupWindow). Picking an item dismisses the
 * menu and reports the item.
 */
public class OverflowMenu {

    private ListPopupWindow popup;

    private List<Item> items = new ArrayList<>();

    private int verticalGravity = Gravity.BOTTOM;

    private OnItemSelectedListener listener;

    public OverflowMenu(Context context) {
        popup = new ListPopupWindow(context);
        popup.setModal(true);
        // An ArrayAdapter built from a List uses that list itself, so items added later through
        // addItem appear without a new adapter.
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();

                if (listener != null) {
                    // position indexes the adapter, which is backed by items, so
                    // items.get(position) is the clicked entry.
                    listener.onItemSelected(items.get(position));
                }
            }
        });
    }

    public OverflowMenu setMenuWidth(int width) {
        popup.setContentWidth(width);
        return this;
    }

    public OverflowMenu setHorizontalGravity(int gravity) {
        popup.setDropDownGravity(gravity);
        return this;
    }

    /**
     * Gravity.TOP opens the menu over the anchor instead of below it.
     */
    public OverflowMenu setVerticalGravity(int gravity) {
        verticalGravity = gravity;
        return this;
    }

    public OverflowMenu addItem(Item item) {
        items.add(item);
        return this;
    }

    public OverflowMenu setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public void setAnchorView(View anchor) {
        popup.setAnchorView(anchor);
    }

    public void show() {
        if (verticalGravity == Gravity.TOP && popup.getAnchorView() != null) {
            // Shifts the list up by the anchor's height. With a 48 px anchor the offset is -48, so
            // the list starts at the anchor's top edge and covers it. The height is read at show
            // time, so an anchor that is not yet laid out gives 0 and no shift.
            popup.setVerticalOffset(-popup.getAnchorView().getHeight());
        }

        popup.show();
    }

    public View.OnTouchListener createDragToOpenListener(View source) {
        return popup.createDragToOpenListener(source);
    }

    public void release() {
        popup.dismiss();
        popup.setAnchorView(null);
        listener = null;
    }

    public static class Item {
        private int id;

        private String title;

        public Item setId(int id) {
            this.id = id;
            return this;
        }

        public Item setTitle(String title) {
            this.title = title;
            return this;
        }

        public int getId() {
            return id;
        }

        /** The list shows this text. */
        @Override
        public String toString() {
            return title;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Item item);
    }
}
