package com.cydera.ui.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.cydera.ui.icon.AppIcon;

/**
 * A screen with its own Toolbar as the action bar, coloured from an AppIcon palette index.
 * onCreate runs, in this order: onPrepare, the colour from getColorIndex into {@link #coloring},
 * setContentView(getLayout()), getToolbar() as the support action bar, and, when isThemed, the
 * toolbar and status bar painted with the colour. A subclass asks for the up arrow itself
 * (getSupportActionBar().setDisplayHomeAsUpEnabled(true)); up goes back.
 */
public abstract class ThemedActivity extends AppCompatActivity {

    /**
     * The screen's colour, set before the subclass's onCreate body runs.
     */
    protected AppIcon coloring;

    private ValueAnimator animator;

    protected abstract int getLayout();

    protected abstract int getColorIndex();

    /**
     * The toolbar in getLayout()'s views, or null for none.
     */
    protected abstract Toolbar getToolbar();

    /**
     * False leaves the theme's toolbar and status bar colours alone; coloring is set anyway.
     */
    protected boolean isThemed() {
        return true;
    }

    /**
     * Runs first in onCreate, before the colour index is read and before setContentView, e.g. to
     * read the intent. It may call finish().
     */
    protected void onPrepare(final Bundle state) {
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);

        onPrepare(state);

        coloring = AppIcon.create(this, getColorIndex());

        setContentView(getLayout());

        final Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (isThemed()) {
            setColoring(coloring, false);
        }
    }

    /**
     * Makes icon the screen's colour: the toolbar takes its primary colour and its text colour, and
     * from Lollipop on the status bar its secondary colour. With animate the change fades in.
     */
    public void setColoring(final AppIcon icon, final boolean animate) {
        final AppIcon previous = coloring;
        coloring = icon;

        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        if (!animate || previous == null) {
            paint(icon.primary, icon.secondary, icon.text);
            return;
        }

        final ArgbEvaluator evaluator = new ArgbEvaluator();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float fraction = animation.getAnimatedFraction();

                paint((Integer) evaluator.evaluate(fraction, previous.primary, icon.primary),
                        (Integer) evaluator.evaluate(fraction, previous.secondary, icon.secondary),
                        (Integer) evaluator.evaluate(fraction, previous.text, icon.text));
            }
        });
        animator.start();
    }

    private void paint(final int primary, final int secondary, final int text) {
        final Toolbar toolbar = getToolbar();

        if (toolbar != null) {
            toolbar.setBackgroundColor(primary);
            toolbar.setTitleTextColor(text);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(secondary);
        }
    }

    /**
     * Up behaves as back. An exception from it is swallowed, and the event still counts as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        try {
            onBackPressed();
        } catch (final Exception ignored) {
        }

        return true;
    }
}
