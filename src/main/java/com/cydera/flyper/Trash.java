package com.cydera.flyper;

import android.content.Context;
import android.view.WindowManager;

/**
 * The drop target shown while a head is dragged; a head released over it is handed to
 * {@link #onTrash(boolean)}.
 */
public abstract class Trash extends Flyper {

    public abstract static class Builder extends Flyper.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    public abstract static class Factory extends Builder {
        public Factory(Context context) {
            super(context);
        }
    }

    /**
     * The flyper dropped on the trash.
     */
    protected Flyper target;

    protected Trash(Context context) {
        super(context);
    }

    /**
     * Called when a head is released over the trash, with {@link #target} set to it.
     *
     * @return true when handled.
     */
    public boolean onTrash(boolean released) {
        return false;
    }

    /**
     * True when the head's centre is within activeArea (a fraction of the screen width, as a
     * diameter) around the trash's centre.
     */
    boolean isCaptured(Head head) {
        if (params == null) {
            params = createLayoutParams();
        }
        float dx = head.params.x + head.getSize() / 2f - (params.x + builder.width / 2f);
        float dy = head.params.y + head.getSize() / 2f - (params.y + builder.height / 2f);
        return Math.hypot(dx, dy) <= builder.activeArea * Screen.getWidth(getContext()) / 2f;
    }

    @Override
    WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layout = super.createLayoutParams();
        layout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layout.x = place(builder.positionX, Screen.getWidth(getContext()), builder.width, builder.marginX);
        layout.y = place(builder.positionY, Screen.getHeight(getContext()), builder.height, builder.marginY);
        return layout;
    }

    /**
     * px as given, or -1 start, -2 end, -3 centre, with the margin as a fraction of the screen.
     */
    private static int place(int position, int screen, int size, float margin) {
        switch (position) {
            case -1:
                return (int) (screen * margin);
            case -2:
                return screen - size - (int) (screen * margin);
            case -3:
                return (screen - size) / 2;
            default:
                return position;
        }
    }
}
