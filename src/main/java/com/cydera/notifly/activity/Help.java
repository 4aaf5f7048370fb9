/*
 * Shows a help form with a subject spinner holding three fixed choices, an application spinner, a
 * message input and a submit button whose listener is given this activity. onCreate logs a screen
 * view, clears the drawer selection, tints both spinner backgrounds and fills their adapters. The
 * application choices come from getApplicationNames, which lists registered apps that are
 * installed. The options menu adds a way to open the Changes screen.
 */
package com.cydera.notifly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.navigation.BaseNavigationActivity;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.util.AppResources;
import com.cydera.ui.Input;
import com.cydera.ui.ColorResources;

import java.util.ArrayList;
import java.util.Collections;

public class Help extends BaseNavigationActivity {

    /**
     * These three views are looked up in onCreate and are null until it has run.
     */
    AppCompatSpinner subjectSpinner;
    AppCompatSpinner applicationSpinner;
    Input messageInput;

    /**
     * No new-task flag is added, so callers should pass an Activity context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, Help.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));
        // Help has no drawer item of its own (6 is Changes, which must still open from here).
        navigation.select(-1, false);

        subjectSpinner = (AppCompatSpinner) findViewById(R.id.subject);
        // mutate() gives this spinner its own copy of the background drawable, so the MULTIPLY
        // tint does not spread to other views that share the same drawable state.
        subjectSpinner.getBackground().mutate().setColorFilter(ColorResources.getColor(getResources(), R.color.text_primary_dark), PorterDuff.Mode.MULTIPLY);
        // The array order fixes the positions: 0 is suggestion, 1 is error and 2 is other.
        subjectSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, new String[]{
                getString(R.string.help_subject_suggestion),
                getString(R.string.help_subject_error),
                getString(R.string.help_subject_other)
        }));

        applicationSpinner = (AppCompatSpinner) findViewById(R.id.application);
        applicationSpinner.getBackground().mutate().setColorFilter(ColorResources.getColor(getResources(), R.color.text_primary_dark), PorterDuff.Mode.MULTIPLY);
        applicationSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, getApplicationNames()));

        messageInput = (Input) findViewById(R.id.message);
        findViewById(R.id.submit).setOnClickListener(new SubmitClickListener(this));
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Changes item is consumed here by returning true, and every other item goes to the
        // base class.
        if (item.getItemId() == R.id.changes) {
            Changes.start(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        // Supplies the layout resource through the base navigation activity's layout hook.
        return R.layout.activity_help;
    }

    /**
     * Builds the app spinner entries from registered apps that are installed, leaving out this app
     * itself. Each entry is the app's label plus " - summary" when it has a summary, e.g. "Label
     * - Summary" or just "Label". The "other" entry always comes first.
     */
    private String[] getApplicationNames() {
        ArrayList<String> names = new ArrayList<>();

        for (AppRegistry.NotificationApp app : AppRegistry.apps()) {
            if (!app.getPackageName().equals(getPackageName()) &&
                    AppResources.isInstalled(this, app.getPackageName())) {
                StringBuilder builder = new StringBuilder();
                builder.append(app.getInfo().getLabel(this));

                // A null summary leaves just the label, and an empty summary still adds the " - "
                // separator.
                if (app.getInfo().getSummary(this) != null) {
                    builder.append(" - ").append(app.getInfo().getSummary(this));
                }

                names.add(builder.toString());
            }
        }

        // The list is sorted before "other" is inserted, so the comparator never moves that entry
        // away from index 0.
        Collections.sort(names, new AppNameComparator(this));
        names.add(0, getString(R.string.help_application_other));

        return names.toArray(new String[names.size()]);
    }
}
