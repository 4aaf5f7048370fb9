package com.cydera.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A single-choice list dialog. The item whose value equals setSelected's is checked when shown. A
 * tap on an item tells the listener, which closes the dialog itself (dismiss) when it is done.
 */
public class ChoiceDialog {

    /**
     * One choice: the text shown and the value it stands for.
     */
    public static class Item {

        private String text;
        private int value;

        public Item setText(final String text) {
            this.text = text;
            return this;
        }

        public Item setValue(final int value) {
            this.value = value;
            return this;
        }

        public int getValue() {
            return value;
        }
    }

    public interface OnItemSelected {
        void onSelected(ChoiceDialog dialog, Item item);
    }

    private final Context context;

    private int title;
    private int close;
    private int color;
    private Item[] items = new Item[0];
    private int selected;
    private OnItemSelected listener;

    private AlertDialog dialog;

    public ChoiceDialog(final Context context) {
        this.context = context;
    }

    public ChoiceDialog setTitle(final int title) {
        this.title = title;
        return this;
    }

    /**
     * The close button's text; 0 shows no button.
     */
    public ChoiceDialog setClose(final int close) {
        this.close = close;
        return this;
    }

    /**
     * The colour of the dialog's button; 0 keeps the theme's.
     */
    public ChoiceDialog setColor(final int color) {
        this.color = color;
        return this;
    }

    public ChoiceDialog setItems(final Item[] items) {
        this.items = items;
        return this;
    }

    /**
     * Checks the item with this value (not an index); no item is checked when none matches.
     */
    public ChoiceDialog setSelected(final int value) {
        this.selected = value;
        return this;
    }

    public ChoiceDialog setListener(final OnItemSelected listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final CharSequence[] texts = new CharSequence[items.length];
        int checked = -1;

        for (int i = 0; i < items.length; i++) {
            texts[i] = items[i].text;

            if (checked == -1 && items[i].value == selected) {
                checked = i;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setSingleChoiceItems(texts, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        if (listener != null) {
                            listener.onSelected(ChoiceDialog.this, items[which]);
                        }
                    }
                });

        if (title != 0) {
            builder.setTitle(title);
        }

        if (close != 0) {
            builder.setNegativeButton(close, null);
        }

        dialog = builder.create();
        dialog.show();

        if (color != 0 && close != 0) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
