/*
 * Shows every launchable app except this one as a check-box row and keeps the GlobalSettings
 * blacklist in step with the boxes. onCreate builds the sorted app list once and hands it to
 * BlacklistAdapter. The adapter reads the stored blacklist on each bind to set a box, and writes
 * the whole set back on each click. The settings field is the state the activity and the adapter
 * share.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.cydera.notifly.R;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.settings.BasePreferences.GlobalSettings;
import com.cydera.ui.activity.ThemedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The global blacklist: the installed launchable apps, each with a check box. While a checked app
 * is in the foreground no heads show. Every tick is written to GlobalSettings at once.
 */
public class Blacklist extends ThemedActivity {

    /**
     * Shared with the adapter; it is assigned in onCreate before the adapter is attached, because
     * binding a row reads it.
     */
    private GlobalSettings settings;

    public static void start(Context context) {
        context.startActivity(new Intent(context, Blacklist.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        settings = new GlobalSettings(this);

        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new BlacklistAdapter(launchableApps()));
    }

    /**
     * One entry per package that has a launcher activity, this app left out, sorted by label.
     */
    private List<ResolveInfo> launchableApps() {
        final List<ResolveInfo> apps = new ArrayList<>();
        // Each package's label, looked up once for the sort.
        final Map<String, String> labels = new HashMap<>();

        // queryIntentActivities returns one entry per launcher activity, so a package with two
        // launcher activities would otherwise appear twice. The labels map doubles as the seen-set
        // and keeps only the first entry per package.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            final String packageName = info.activityInfo.packageName;
            if (!packageName.equals(getPackageName()) && !labels.containsKey(packageName)) {
                labels.put(packageName, labelOf(info));
                apps.add(info);
            }
        }

        // Compares the cached labels ignoring case, so "alpha" sorts before "Beta"; plain
        // compareTo would put "Beta" first because 'B' is 66 and 'a' is 97.
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(final ResolveInfo a, final ResolveInfo b) {
                return labels.get(a.activityInfo.packageName).compareToIgnoreCase(labels.get(b.activityInfo.packageName));
            }
        });

        return apps;
    }

    /**
     * Used both for sorting and for the row text, so a row shows the label it was sorted by. When
     * loadLabel gives null, the package name is used instead.
     */
    String labelOf(final ResolveInfo info) {
        final CharSequence label = info.activityInfo.applicationInfo.loadLabel(getPackageManager());
        return label != null ? label.toString() : info.activityInfo.packageName;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_blacklist;
    }

    @Override
    protected int getColorIndex() {
        return 16;
    }

    @Override
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    static class BlacklistHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final CheckBox check;

        BlacklistHolder(final View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            check = (CheckBox) view.findViewById(R.id.check);
        }
    }

    /**
     * Binds each ResolveInfo to one row. Nothing here changes the list after construction, so no
     * change notifications are sent.
     */
    class BlacklistAdapter extends RecyclerView.Adapter<BlacklistHolder> {

        private final List<ResolveInfo> apps;

        BlacklistAdapter(final List<ResolveInfo> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public BlacklistHolder onCreateViewHolder(final ViewGroup parent, final int type) {
            return new BlacklistHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_blacklist, parent, false));
        }

        @Override
        public void onBindViewHolder(final BlacklistHolder holder, final int position) {
            final String packageName = apps.get(position).activityInfo.packageName;

            holder.icon.setImageDrawable(apps.get(position).activityInfo.applicationInfo.loadIcon(getPackageManager()));
            holder.check.setText(labelOf(apps.get(position)));
            // The box is set from the stored blacklist on every bind, so a recycled holder never
            // keeps the previous row's tick.
            holder.check.setChecked(settings.getBlacklist().contains(packageName));
            // The listener is replaced on each bind so that it captures this row's package. By the
            // time onClick runs, the click has already toggled the box, so isChecked gives the new
            // state.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // getBlacklist returns an unmodifiable copy, so edits go into a fresh HashSet
                    // that replaces the stored set whole. Adding a package that is already
                    // present, or removing one that is absent, leaves the set unchanged.
                    final Set<String> blacklist = new HashSet<>(settings.getBlacklist());

                    if (holder.check.isChecked())
                        blacklist.add(packageName);
                    else
                        blacklist.remove(packageName);

                    settings.setBlacklist(blacklist);
                }
            });
        }
    }
}
