/*
 * Lists the supported apps from AppRegistry as tappable rows that open each app's settings screen.
 * onCreate filters the registry, caches a label per app, sorts by that label and gives the fixed
 * list to NotiflyAdapter. On each bind the adapter loads the icon, label and summary, and attaches
 * a click that starts SettingsNotifly with the row's package name.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.navigation.BaseNavigationActivity;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.apps.AppRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The supported apps, each with its icon, label and summary. A tap opens that app's settings.
 * Hidden apps and this app itself are left out.
 */
public class Notiflys extends BaseNavigationActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, Notiflys.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));
        navigation.select(2, false);

        final List<AppRegistry.NotificationApp> apps = new ArrayList<>();
        // Each app's label, looked up once for the sort.
        final Map<AppRegistry.NotificationApp, String> labels = new HashMap<>();
        // An app is kept only when its info is not hidden and its package differs from this app's
        // own. Its label is cached right away for the comparator below.
        for (AppRegistry.NotificationApp app : AppRegistry.apps()) {
            if (!app.getInfo().isHidden() && !app.getPackageName().equals(getPackageName())) {
                apps.add(app);
                labels.put(app, labelOf(app));
            }
        }

        // The registry has no fixed order, so the rows are sorted by label.
        Collections.sort(apps, new Comparator<AppRegistry.NotificationApp>() {
            @Override
            public int compare(final AppRegistry.NotificationApp a, final AppRegistry.NotificationApp b) {
                // Case is ignored, so a label "alpha" sorts before "Beta"; plain compareTo would
                // put "Beta" first because 'B' (66) is below 'a' (97). Equal labels compare as 0
                // and keep registry order, since Collections.sort is stable.
                return labels.get(a).compareToIgnoreCase(labels.get(b));
            }
        });

        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new NotiflyAdapter(apps));
    }

    /**
     * The label comes from the installed app; an app that is not installed shows its package name.
     */
    String labelOf(final AppRegistry.NotificationApp app) {
        final String label = app.getInfo().getLabel(this);
        return label != null ? label : app.getPackageName();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_notiflys;
    }

    static class NotiflyHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView label;
        final TextView summary;

        NotiflyHolder(final View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.label);
            summary = (TextView) view.findViewById(R.id.summary);
        }
    }

    /**
     * Holds the sorted list built in onCreate. Nothing here changes it after construction, so no
     * change notifications are sent.
     */
    class NotiflyAdapter extends RecyclerView.Adapter<NotiflyHolder> {

        private final List<AppRegistry.NotificationApp> apps;

        NotiflyAdapter(final List<AppRegistry.NotificationApp> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public NotiflyHolder onCreateViewHolder(final ViewGroup parent, final int type) {
            return new NotiflyHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_notifly, parent, false));
        }

        @Override
        public void onBindViewHolder(final NotiflyHolder holder, final int position) {
            // The final local lets the click listener capture this row's app. The listener is
            // replaced on every bind, so a recycled holder opens the app it now shows.
            final AppRegistry.NotificationApp app = apps.get(position);

            // The icon and summary come from the app's info on each bind, with this activity as
            // the context.
            holder.icon.setImageDrawable(app.getInfo().getIcon(Notiflys.this));
            // The label is looked up again on every bind rather than taken from the map used for
            // sorting.
            holder.label.setText(labelOf(app));
            holder.summary.setText(app.getInfo().getSummary(Notiflys.this));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SettingsNotifly.start(Notiflys.this, app.getPackageName());
                }
            });
        }
    }
}
