/*
 * Lists the packages that one app's settings mark as blocked and lets the user unblock them. The
 * target app comes from a package-name extra: onPrepare resolves its info and behavior, and
 * onCreate finishes early if that failed. The list is never cached. BlockedAdapter rereads the
 * blocked set from the behavior's settings, sorted, on every count or lookup. Swiping a row, or
 * tapping its delete button, unblocks that package and animates the row away. A new adapter is
 * installed on each resume, so the list matches stored state. A banner ad is shown only while none
 * of the four purchase ids is owned.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydera.notifly.R;
import com.cydera.notifly.advertise.Banner;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.ecommerce.GoogleEcommerce;
import com.cydera.ui.Image;
import com.cydera.ui.Text;
import com.cydera.ui.activity.ThemedActivity;
import com.cydera.ui.ColorResources;
import com.cydera.ui.BackgroundUtil;
import com.cydera.ui.RippleDrawables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsBlocked extends ThemedActivity {

    /**
     * Both fields are set together in onPrepare from the same registry entry; when the extra is
     * missing, they stay null.
     */
    private AppRegistry.AppInfo appInfo;
    private AppRegistry.AppBehavior behavior;

    private Banner banner;
    private GoogleEcommerce ecommerce;

    private RecyclerView recycler;

    public static void start(final Context context, final String packageName) {
        // The package name travels under this extra key, and onPrepare reads it.
        context.startActivity(new Intent(context, SettingsBlocked.class).putExtra("com.cydera.notifly.PACKAGE", packageName));
    }

    /**
     * This runs before onCreate. If the intent or the extra is missing, the activity finishes and
     * appInfo and behavior stay null, which onCreate checks.
     */
    @Override
    protected void onPrepare(final Bundle state) {
        super.onPrepare(state);

        // Both the intent and its package extra must be present; otherwise the activity finishes
        // without resolving any app.
        if (getIntent() != null && getIntent().getStringExtra("com.cydera.notifly.PACKAGE") != null) {
            final AppRegistry.NotificationApp app = AppRegistry.forPackage(
                getIntent().getStringExtra("com.cydera.notifly.PACKAGE")
            );

            appInfo = app.getInfo();
            behavior = app.getBehavior();

            return;
        }

        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        try {
            onBackPressed();
        } catch (final Exception ignored) {
            // Navigation to last screen failed
        }

        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_settings_blocked;
    }

    @Override
    protected int getColorIndex() {
        // behavior is null on the finishing path, so palette 16 is used there.
        return behavior == null ? 16 : behavior.buildAvatar(this).index;
    }

    @Override
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    protected void updateBannerVisibility() {
        // Same rule as on the main settings screen: any one of the four ids hides the banner.
        banner.setVisibility(ecommerce.isPurchased("product.upgrade")
            || ecommerce.isPurchased("product.donate.coffee")
            || ecommerce.isPurchased("product.donate.drink")
            || ecommerce.isPurchased("product.donate.cigarettes")
            ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Track screen view
        Analytics.sendScreenView(new Analytics.EventHit()
            .setContext(getApplication()).setScreenName(getClass().getName())
        );

        // This check runs after the screen view is tracked, and before ecommerce, banner and
        // recycler are assigned. On this path those fields stay null, which is why onDestroy
        // checks them.
        if (appInfo == null || behavior == null) {
            finish();
            return;
        }

        // Setup toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Setup ecommerce
        ecommerce = new GoogleEcommerce(
            this, "YOUR_LICENSE_PUBLIC_KEY"
        );
        ecommerce.setCallback(new GoogleEcommerce.Callback() {
            @Override
            public void onConsumed(
                final GoogleEcommerce instance, final String product
            ) {
            }

            @Override
            public void onError(
                final GoogleEcommerce instance, final int error
            ) {
            }

            @Override
            public void onProducts(final GoogleEcommerce instance) {
                updateBannerVisibility();
            }

            @Override
            public void onPurchased(
                final GoogleEcommerce instance, final String product
            ) {
                updateBannerVisibility();
            }

            @Override
            public void onPurchases(
                final GoogleEcommerce instance
            ) {
                updateBannerVisibility();
            }
        });

        // Setup ads
        banner = (Banner) findViewById(R.id.banner);
        banner.attachAdView(
            "YOUR_BANNER_AD_UNIT_ID"
        );

        // Only the banner is loaded here; this screen has no interstitial.
        if (
            !ecommerce.isPurchased("product.upgrade")
                && !ecommerce.isPurchased("product.donate.coffee")
                && !ecommerce.isPurchased("product.donate.drink")
                && !ecommerce.isPurchased("product.donate.cigarettes")
            ) {

            banner.loadAd();
        }

        // Setup recycler
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The touch helper allows swiping in both horizontal directions, with no dragging.
        // Long-press drag is off and onMove always refuses.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(
                final RecyclerView recyclerView, final RecyclerView.ViewHolder holder
            ) {
                // No drag flags, swipe left and right
                return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public void onChildDraw(
                final Canvas canvas,
                final RecyclerView recyclerView,
                final RecyclerView.ViewHolder holder,
                final float dX,
                final float dY,
                final int actionState,
                final boolean isCurrentlyActive) {

                // While swiping, the row fades in proportion to its offset. For example, on a 400
                // px wide row a dX of -100 gives an alpha of 0.75, and a full 400 px gives 0.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Fade out the view as it is swiped out of the parent's bounds
                    final float alpha = 1.0f - Math.abs(dX) / holder.itemView.getWidth();
                    holder.itemView.setAlpha(alpha);
                    holder.itemView.setTranslationX(dX);
                } else {
                    // For any other action state, the default drawing is used.
                    super.onChildDraw(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean onMove(
                final RecyclerView recyclerView,
                final RecyclerView.ViewHolder viewHolder,
                final RecyclerView.ViewHolder target) {

                return false;
            }

            @Override
            public void onSwiped(
                final RecyclerView.ViewHolder holder, final int direction) {

                // The package is looked up by the holder's current position before the removal is
                // announced. packageAt rereads the blocked set, so it still contains the package
                // at this point.
                behavior.getSettings(getApplicationContext())
                    .unblock(((BlockedAdapter) recycler.getAdapter()).packageAt(holder.getAdapterPosition()));
                // After the unblock, the adapter's count drops by one on its next query, which
                // matches the single removal announced here.
                recycler.getAdapter().notifyItemRemoved(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(recycler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null checks are needed because onCreate can return before either of these is created.
        if (ecommerce != null) {
            ecommerce.destroy();
        }
        if (banner != null) {
            banner.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ecommerce.pause();
        banner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ecommerce.resume();
        banner.resume();
        banner.setVisibility(ecommerce.isPurchased("product.upgrade")
            || ecommerce.isPurchased("product.donate.coffee")
            || ecommerce.isPurchased("product.donate.drink")
            || ecommerce.isPurchased("product.donate.cigarettes") ? View.GONE : View.VISIBLE);

        // A fresh adapter on every resume reflects packages that were blocked or unblocked while
        // this screen was away.
        recycler.setAdapter(new BlockedAdapter(this, behavior));
    }

    /**
     * The delete button gets a ripple background built from the pressed-black color when the
     * holder is created.
     */
    public static class BlockedHolder extends RecyclerView.ViewHolder {

        public Text text;
        public Image deleteButton;

        public BlockedHolder(final View view) {
            super(view);

            text = (Text) view.findViewById(R.id.text);
            deleteButton = (Image) view.findViewById(R.id.delete);
            BackgroundUtil.setBackground(deleteButton, RippleDrawables.create(0, ColorResources
                .getColor(view.getResources(), R.color.black_pressed)));
        }
    }

    /**
     * The adapter keeps no copy of the list: the count, each row's text and each removal all go
     * through blockedPackages, which reads the current settings.
     */
    public static class BlockedAdapter extends RecyclerView.Adapter {

        /**
         * A weak reference does not keep the context reachable, so a collected context turns the
         * list into an empty one instead of failing.
         */
        private WeakReference<Context> contextRef;

        private AppRegistry.AppBehavior behavior;

        public BlockedAdapter(final Context context, final AppRegistry.AppBehavior behavior) {
            this.contextRef = new WeakReference<>(context);
            this.behavior = behavior;
        }

        @Override
        public int getItemCount() {
            return blockedPackages().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((BlockedHolder) holder, position);
        }

        /**
         * The position is read from the holder on click, since rows bound before a removal are
         * not rebound.
         */
        public void bindItem(final BlockedHolder holder, int index) {
            // The row's text is the package name; it is null only if the index is past the end of
            // the list.
            holder.text.setText(packageAt(index));

            // Remove the entry on delete click
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The position is -1 when the holder is no longer bound; packageAt then
                    // returns null, and the click does nothing.
                    final int index = holder.getAdapterPosition();
                    if (
                        contextRef != null
                            && contextRef.get() != null
                            && behavior != null
                            && packageAt(index) != null
                        ) {

                        behavior.getSettings(contextRef.get())
                            .unblock(packageAt(index));
                        // Announced after the unblock, so the next count already excludes the
                        // package.
                        notifyItemRemoved(index);
                    }
                }
            });
        }

        public BlockedHolder createHolder(final ViewGroup parent, int viewType) {
            // The view is inflated with the parent's layout params but not attached; RecyclerView
            // attaches it itself.
            return new BlockedHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_blocked, parent, false));
        }

        /**
         * Never returns null. When the context has been collected or behavior is null, the
         * result is an empty list.
         */
        public List<String> blockedPackages() {
            final List<String> packages;

            // If context and behavior are available
            if (contextRef != null && contextRef.get() != null && behavior != null) {
                // Populate blocked packages
                packages = new ArrayList<>();

                // The blocked entries are copied into a new list, so the sort below changes only
                // this copy and not the settings' own collection.
                for (final String blocked : behavior.getSettings(contextRef.get()).getBlocked())
                    packages.add(blocked);

                // Sort blocked packages alphabetically
                Collections.sort(packages, new Comparator<String>() {
                    @Override
                    public int compare(final String o1, final String o2) {
                        return o1.compareTo(o2);
                    }
                });
            } else packages = new ArrayList<>();

            return packages;
        }

        public String packageAt(final int index) {
            // Each call rebuilds the list, and this line rebuilds it twice. With three packages,
            // indexes 0 to 2 return a name, while 3 or -1 return null.
            return index > -1 && index < blockedPackages().size()
                ? blockedPackages().get(index) : null;
        }
    }
}
