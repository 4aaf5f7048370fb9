/*
 * Shows a horizontal strip of notification thumbnails and turns taps on them into position
 * callbacks. Indicator is the RecyclerView, and IndicatorAdapter turns each Notifly card from its
 * subclass into one IndicatorHolder: an image, a coloured background, an unread badge, and full
 * opacity only for the selected position. A tap goes from the holder's click listener to the
 * adapter's OnItemSelectListener, then to the Indicator's IndicatorPageListener. Each link is read
 * at click time, so listeners can be swapped or cleared at any point. The removeItem, insertItem
 * and refresh methods only notify the adapter; the data itself lives in the adapter subclass.
 */
package com.cydera.notifly.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydera.notifly.R;
import com.cydera.ui.Image;
import com.cydera.ui.UiThread;
import com.cydera.ui.ColorResources;

/**
 * Lays out items in a single horizontal row with a fixed size and equal spacing on every side, so
 * callers supply only an IndicatorAdapter and a selection listener.
 */
public class Indicator extends RecyclerView {

    /**
     * Read when each tap arrives rather than captured by the adapter, so setting or replacing it
     * works before or after the adapter is attached.
     */
    private IndicatorPageListener listener;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Indicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Each item gets the margin_2 dimension on all four sides (see SpacingDecoration), so
        // neighbouring items sit two margins apart.
        addItemDecoration(new SpacingDecoration(getResources(), R.dimen.margin_2));
    }

    /**
     * Swaps in a new adapter and connects its select events to this view's listener; passing null
     * detaches the adapter entirely.
     */
    public Indicator setIndicatorAdapter(IndicatorAdapter adapter) {
        // Unhooks the previous adapter first, so that its holders still on screen stop forwarding
        // taps into this view.
        if (getAdapter() != null) {
            ((IndicatorAdapter) getAdapter()).clearListener();
        }

        if (adapter == null) {
            super.setAdapter(null);
        } else {
            // setOnSelectListener returns the adapter itself, so the same instance is both wired
            // up and installed.
            super.setAdapter(adapter.setOnSelectListener(new OnItemSelectListener() {
                @Override
                public void onSelect(int position) {
                    if (listener != null) {
                        listener.onSelected(position);
                    }
                }
            }));
        }

        return this;
    }

    public Indicator setOnIndicatorSelectedListener(IndicatorPageListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Runs the item-removed animation straight away, then rebinds every item 750 ms later so
     * positions, selection opacity and badges match the shifted data.
     */
    public void removeItem(int position) {
        if (getAdapter() != null) {
            getAdapter().notifyItemRemoved(position);
        }

        // Refresh all items once the removal has settled
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the adapter may have been removed or cleared during the
                // 750 ms delay.
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }
        }, 750);
    }

    /**
     * Only notifies the adapter; the adapter's data must already contain the new item at this
     * position.
     */
    public void insertItem(int position) {
        if (getAdapter() != null) {
            getAdapter().notifyItemInserted(position);
        }
    }

    /**
     * Rebinds every visible item, for example after the selection or unread counts change.
     */
    public void refresh() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public interface IndicatorPageListener {
        void onSelected(int position);
    }

    /**
     * Subclasses supply only the data count, the selected position and the Notifly card for each
     * position; view creation, binding and tap wiring happen here.
     */
    public static abstract class IndicatorAdapter extends RecyclerView.Adapter {
        /**
         * Set by Indicator.setIndicatorAdapter and cleared by clearListener; taps made while it is
         * null are ignored.
         */
        private OnItemSelectListener listener;

        @Override
        public int getItemCount() {
            return getDataCount();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        public IndicatorAdapter setOnSelectListener(OnItemSelectListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The cast holds because createHolder returns IndicatorHolder, so any override of
            // createHolder must keep returning that type.
            bindItem((IndicatorHolder) holder, position);
        }

        /**
         * Links the holder's taps to the select listener that is current at tap time; this is
         * called each time a holder is attached to the window.
         */
        public void attachItemClick(final IndicatorHolder holder) {
            holder.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (listener != null) {
                        listener.onSelect(position);
                    }
                }
            });
        }

        public void bindItem(IndicatorHolder holder, int position) {
            Notifly notifly = getNotifly(position);

            holder.image.setImageBitmap(notifly.getImage());
            // Falls back to primary_grey when the card has no colouring.
            holder.image.setColoringBackground(notifly.getColoring() != null ?
                    notifly.getColoring().primary :  ColorResources.getColor(holder.getItemResources(), R.color.primary_grey));

            // The badge shows only when the card's handler reports at least one unread message; 0
            // or fewer hides it.
            holder.badge.setVisibility(notifly.getBundle().getHandler().getUnreadCount() > 0 ? VISIBLE : GONE);
            // mutate() gives this badge its own drawable state, so tinting one badge leaves badges
            // that share the same background resource unchanged.
            holder.badge.getBackground().mutate().setColorFilter(notifly.getColoringBadge() != null ?
                    notifly.getColoringBadge().primary : ColorResources.getColor(holder.getItemResources(), R.color.primary_red),
                    PorterDuff.Mode.MULTIPLY);

            // The selected item is fully opaque and all others are at 0.6, which matches the
            // default set in the holder's constructor.
            holder.getItemView().setAlpha(position == getSelectedPosition() ? 1f : 0.6f);
        }

        /**
         * Drops the click link, so a detached holder being recycled cannot report a stale
         * position.
         */
        public void unbindItem(IndicatorHolder holder) {
            holder.setItemClickListener(null);
        }

        public IndicatorHolder createHolder(ViewGroup parent, int viewType) {
            return new IndicatorHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_indicator, parent, false));
        }

        /**
         * Click wiring follows attach and detach rather than bind, so only holders currently on
         * screen forward taps.
         */
        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            attachItemClick((IndicatorHolder) holder);
        }

        public void clearListener() {
            listener = null;
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            unbindItem((IndicatorHolder) holder);
        }

        public abstract int getDataCount();
        public abstract int getSelectedPosition();
        public abstract Notifly getNotifly(int position);
    }

    /**
     * Holds the thumbnail image and unread badge for one item; its click handler stays fixed, and
     * only the listener it calls changes.
     */
    public static class IndicatorHolder extends ViewHolder {
        Image image;
        View badge;

        OnItemClickListener itemClickListener;

        public IndicatorHolder(View itemView) {
            super(itemView);

            // Reads itemClickListener at click time, so clicks do nothing while no listener is
            // attached.
            getItemView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The adapter position can be RecyclerView.NO_POSITION while a layout
                        // change is pending, and it is passed on unchanged.
                        itemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });

            // Starts unselected; bindItem raises this to 1 for the selected position.
            getItemView().setAlpha(0.6f);

            image = (Image) itemView.findViewById(R.id.image);
            badge = itemView.findViewById(R.id.badge);
        }

        public IndicatorHolder setItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
            return this;
        }

        public View getItemView() {
            return itemView;
        }

        /**
         * Returns null when there is no item view, which the colour lookups in bindItem would then
         * receive.
         */
        public Resources getItemResources() {
            return itemView != null ? itemView.getResources() : null;
        }
    }

    /**
     * Gives every item the same margin on all four sides: with a spacing of 8 px, each edge item
     * is 8 px from the border and neighbours are 16 px apart.
     */
    public class SpacingDecoration extends ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        public SpacingDecoration(Resources resources, int dimenRes) {
            this(resources.getDimensionPixelSize(dimenRes));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites any offsets set by the superclass call, so only this spacing applies.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemSelectListener {
        void onSelect(int position);
    }
}
