/*
 * Stands in for the device's first start under Robolectric. It installs a HOME launcher, sets the
 * screen-off timeout from the "timeout" system property (121000 when absent), and builds Starter
 * through its lifecycle. It then prints the settings Starter may have changed, Starter's enabled
 * state, the preferred activities and the intent Starter started. StarterTest reuses installHome
 * to register home activities.
 */
package com.almero.homestarter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start, not a test: does the device's part, launches Starter as the system does and prints
 * what it left. Run with {@code mvn -q test -Dtest=Start -Dtimeout=60000}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Installs a HOME activity, as a launcher app on the device. */
    static void installHome(ComponentName home) throws Exception {
        // Matching MAIN with both HOME and DEFAULT lets the activity resolve for implicit home
        // intents, since implicit activity starts need CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Adding only when absent keeps a repeated call from registering the activity twice before
        // the filter is attached.
        spm.addActivityIfNotPresent(home);
        spm.addIntentFilterForActivity(home, filter);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        PackageManager pm = app.getPackageManager();
        installHome(new ComponentName("com.almero.launcher3", "com.almero.launcher3.Launcher"));
        // Integer.getInteger falls back to 121000 when the property is missing or not a number;
        // StarterTest shows Starter rewrites its settings only at exactly that value.
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT,
                Integer.getInteger("timeout", 121000));

        // setup() drives the activity through create, start and resume, which is where Starter
        // does its work.
        Starter starter = Robolectric.buildActivity(Starter.class).setup().get();

        for (String name : StarterTest.SETTINGS) {
            System.out.println(name + ": " + Settings.System.getString(cr, name));
        }
        System.out.println("Starter enabled state: "
                + pm.getComponentEnabledSetting(new ComponentName(app, Starter.class)));
        List<ComponentName> preferred = new ArrayList<>();
        // A null package lists preferred activities of every package; the filter list is filled
        // but not printed.
        pm.getPreferredActivities(new ArrayList<>(), preferred, null);
        for (ComponentName name : preferred) {
            System.out.println("preferred: " + name.flattenToShortString());
        }
        // This is the intent Starter launched, or null if it started none.
        System.out.println("started: " + shadowOf(starter).getNextStartedActivity());
    }
}
