/*
 * Runs once to hand the device to a fixed launcher. It applies the current resource locale
 * system-wide, adjusts display settings when the screen timeout holds one exact value, and
 * disables its own component. It then registers that launcher as preferred home unless a home
 * candidate's package already has a preferred entry, and starts home before finishing.
 * setDefaultHome runs before startHome so the home intent can resolve to the newly preferred
 * activity.
 */
package com.almero.homestarter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.app.LocalePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Starter extends Activity {

    /**
     * Passed to addPreferredActivity as the activity chosen from the resolved home candidates.
     */
    private final ComponentName DEFAULT_HOME_COMPONENT_NAME = new ComponentName(
            "com.almero.launcher3",
            "com.almero.launcher3.Launcher");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setDefaultSettingValue();
        // DONT_KILL_APP inside disableThisApp keeps this process alive, so the later steps still
        // run after the component is disabled.
        disableThisApp();
        setDefaultHome();
        startHome();
        finish();
    }

    private void setLocale() {
        // Uses the locale of this app's resource configuration and pushes it through LocalePicker
        // as the system locale.
        Configuration config = getResources().getConfiguration();
        if (config != null) {
            LocalePicker.updateLocale(config.locale);
        }
    }

    private void setDefaultSettingValue() {
        ContentResolver cr = getContentResolver();

        try {
            // Defaults to 0 when the setting is absent, and 0 never matches the check below.
            long timeoutValue = Settings.System.getLong(cr,
                    Settings.System.SCREEN_OFF_TIMEOUT, 0);

            // Matches only a stored value of exactly 121000 ms (2 * 60000 + 1000). It then sets
            // the timeout to 30000 ms, turns auto-rotation on and sets user rotation to 0. Any
            // other value leaves all three settings untouched.
            if (timeoutValue == 1000 * 60 * 2 + 1000) {
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT,
                        1000 * 30);
                Settings.System.putInt(cr,
                        Settings.System.ACCELEROMETER_ROTATION, 1);
                Settings.System.putInt(cr, Settings.System.USER_ROTATION, 0);
            }

        } catch (NumberFormatException e) {
            Log.e("HomeStarter", "could not persist screen timeout setting", e);
        }

    }

    private void disableThisApp() {

        PackageManager pm = getPackageManager();
        ComponentName cn = new ComponentName("com.almero.homestarter",
                "com.almero.homestarter.Starter");
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void setDefaultHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setComponent(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Mirrors the home intent's action and categories, with DEFAULT added, as the filter under
        // which the preference is recorded.
        IntentFilter filter = new IntentFilter();

        if (intent.getAction() != null) {
            filter.addAction(intent.getAction());
        }
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            for (String cat : categories) {
                filter.addCategory(cat);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        if (filter != null) {
            // Every default-matching home activity becomes a member of the candidate set. pref
            // keeps the highest match value among them. With no candidates, N is 0 and the set is
            // empty.
            List<ResolveInfo> ris = getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
            int pref = 0;
            int N = ris.size();
            ComponentName[] set = new ComponentName[N];
            for (int i = 0; i < N; i++) {
                ResolveInfo r = ris.get(i);
                set[i] = new ComponentName(r.activityInfo.packageName,
                        r.activityInfo.name);
                if (r.match > pref)
                    pref = r.match;
            }

            // Leaves any existing preferred home in place rather than overriding it.
            if (!isPreferredHomeSetAlready(set)) {
                try {
                    getPackageManager().addPreferredActivity(filter, pref, set,
                            DEFAULT_HOME_COMPONENT_NAME);
                } catch (Exception e) {
                    Log.w("HomeStarter", "Unable to addPreferredActivity (HOME)", e);
                }
            }
        }
    }

    /**
     * Compares package names only, so any preferred entry from a candidate's package returns true.
     * A null or empty candidate array returns false.
     */
    private boolean isPreferredHomeSetAlready(ComponentName[] home) {
        if (home == null || home.length <= 0) {
            return false;
        }

        ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
        ArrayList<ComponentName> prefActivities = new ArrayList<ComponentName>();

        // The null package argument fills both lists with preferred activities from all packages.
        getPackageManager().getPreferredActivities(filters, prefActivities, null);

        if (prefActivities != null) {
            for (int i = 0; i < prefActivities.size(); i++) {
                String preferredPkg = prefActivities.get(i).getPackageName();
                if (preferredPkg != null) {
                    for (int j = 0; j < home.length; j++) {
                        if (preferredPkg.equals(home[j].getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sends a plain home intent with no component, leaving the system to resolve it through the
     * preferred activity.
     */
    private void startHome() {
        startActivity(new Intent(Intent.ACTION_MAIN, null).addCategory(
                Intent.CATEGORY_HOME).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}
