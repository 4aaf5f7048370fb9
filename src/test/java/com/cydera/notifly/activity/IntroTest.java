package com.cydera.notifly.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.cydera.notifly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void launcherStartsIntroWithItsLayout() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(Intro.class.getName(), name);

        Activity intro = Robolectric.buildActivity(Intro.class, launcher).setup().get();
        Toolbar toolbar = (Toolbar) intro.findViewById(R.id.toolbar);
        assertEquals(intro.getString(R.string.app), toolbar.getTitle().toString());
        assertEquals(intro.getString(R.string.intro_access_off),
                ((TextView) intro.findViewById(R.id.access_status)).getText().toString());
        assertNotNull(intro.findViewById(R.id.demo));
    }
}
