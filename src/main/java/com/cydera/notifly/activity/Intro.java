package com.cydera.notifly.activity;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.cydera.notifly.R;
import com.cydera.notifly.activity.navigation.BaseNavigationActivity;
import com.cydera.notifly.analytics.Analytics;
import com.cydera.notifly.service.NotificationService;

/**
 * The launcher screen. It tells whether notification access (and, from API 23, the permission to
 * draw over other apps, and from API 22 usage access, which auto-close and the blacklist need to see
 * the foreground app) is granted, links to the system screens that grant them, and posts the
 * demo notification, whose head then shows.
 */
public class Intro extends BaseNavigationActivity {

    private TextView accessStatus;
    private View accessButton;
    private TextView overlayStatus;
    private View overlayButton;
    private TextView usageStatus;
    private View usageButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, Intro.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Analytics.sendScreenView(new Analytics.EventHit().setContext(getApplication()).setScreenName(getClass().getName()));
        navigation.select(1, false);

        accessStatus = (TextView) findViewById(R.id.access_status);
        accessButton = findViewById(R.id.access);
        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The action constant is public only from API 22, the screen exists from API 18.
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });

        overlayStatus = (TextView) findViewById(R.id.overlay_status);
        overlayButton = findViewById(R.id.overlay);
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        });

        usageStatus = (TextView) findViewById(R.id.usage_status);
        usageButton = findViewById(R.id.usage);
        usageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });

        findViewById(R.id.demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NotificationService.showNotiflyNotification(Intro.this, true);
            }
        });
    }

    /**
     * Access may have been granted in the system screens meanwhile, so the state is read again on
     * every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final boolean access = NotificationService.isServiceRunning(this);
        accessStatus.setText(access ? R.string.intro_access_on : R.string.intro_access_off);
        accessButton.setVisibility(access ? View.GONE : View.VISIBLE);

        // Below API 23 the overlay permission is granted at install time.
        final boolean overlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || android.provider.Settings.canDrawOverlays(this);
        overlayStatus.setText(overlay ? R.string.intro_overlay_on : R.string.intro_overlay_off);
        overlayButton.setVisibility(overlay ? View.GONE : View.VISIBLE);

        // The Poller reads the foreground app only from API 22 on, so the row shows from there.
        final boolean poller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        final boolean usage = poller && hasUsageAccess();
        usageStatus.setVisibility(poller ? View.VISIBLE : View.GONE);
        usageStatus.setText(usage ? R.string.intro_usage_on : R.string.intro_usage_off);
        usageButton.setVisibility(poller && !usage ? View.VISIBLE : View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private boolean hasUsageAccess() {
        return ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_intro;
    }
}
