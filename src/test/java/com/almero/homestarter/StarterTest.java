/*
 * Tests Starter by launching it through Robolectric and checking one effect per test on the
 * simulated device. The effects checked are the locale it pushes, the three system settings, its
 * own enabled state and HOME resolution, the preferred HOME activity, and the home intent it
 * starts before finishing. ShadowLocalePicker captures the pushed locales in a static field so a
 * test can read them after launch.
 */
package com.almero.homestarter;

import static android.content.Intent.ACTION_MAIN;
import static android.content.Intent.CATEGORY_DEFAULT;
import static android.content.Intent.CATEGORY_HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.LocaleList;
import android.provider.Settings;

import com.android.internal.app.LocalePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    /**
     * settingsAfter indexes this array by position, so index 0 is the screen-off timeout, 1
     * accelerometer rotation and 2 user rotation; Start prints them in the same order.
     */
    static final String[] SETTINGS = {Settings.System.SCREEN_OFF_TIMEOUT,
            Settings.System.ACCELEROMETER_ROTATION, Settings.System.USER_ROTATION};

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /** Records the push, which Robolectric's IActivityManager drops. */
    @Implements(value = LocalePicker.class, isInAndroidSdk = false)
    public static class ShadowLocalePicker {
        /**
         * Static because the shadowed method is static; it holds the last LocaleList passed in and
         * stays null until updateLocales runs.
         */
        static LocaleList pushed;

        @Implementation
        protected static void updateLocales(LocaleList locales) {
            pushed = locales;
        }
    }

    private Starter launch() {
        return Robolectric.buildActivity(Starter.class).setup().get();
    }

    @Test
    @Config(qualifiers = "fr-rCA", shadows = ShadowLocalePicker.class)
    public void pushesConfigurationLocale() {
        launch();
        assertEquals(Locale.CANADA_FRENCH, ShadowLocalePicker.pushed.get(0));
    }

    @Test
    public void appliesFirstRunSettingsOnlyAtExactly121000() {
        assertArrayEquals(new int[] {60000, 0, 3}, settingsAfter(60000, 0, 3));
        assertArrayEquals(new int[] {30000, 1, 0}, settingsAfter(121000, 0, 3));
    }

    /**
     * Writes the first three values in SETTINGS order, launches, then overwrites the same array
     * with what was read back, using -1 for a missing setting.
     */
    private int[] settingsAfter(int... values) {
        var cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < 3; i++) {
            Settings.System.putInt(cr, SETTINGS[i], values[i]);
        }
        launch();
        for (int i = 0; i < 3; i++) {
            values[i] = Settings.System.getInt(cr, SETTINGS[i], -1);
        }
        return values;
    }

    @Test
    public void disablesItself() {
        Intent home = new Intent(ACTION_MAIN).addCategory(CATEGORY_HOME);
        // Before launch the only HOME match is Starter itself, since disabling it leaves none.
        assertEquals(1, pm.queryIntentActivities(home, 0).size());
        launch();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(RuntimeEnvironment.getApplication(), Starter.class)));
        assertEquals(0, pm.queryIntentActivities(home, 0).size());
    }

    @Test
    public void makesLauncherPreferredHome() throws Exception {
        ComponentName launcher =
                new ComponentName("com.almero.launcher3", "com.almero.launcher3.Launcher");
        Start.installHome(launcher);
        launch();
        List<IntentFilter> filters = new ArrayList<>();
        assertEquals(List.of(launcher), preferred(filters));
        // getPreferredActivities fills filters in step with names, so the first filter belongs to
        // the launcher entry.
        IntentFilter filter = filters.get(0);
        assertTrue(filter.hasAction(ACTION_MAIN) && filter.hasCategory(CATEGORY_HOME)
                && filter.hasCategory(CATEGORY_DEFAULT));
    }

    @Test
    public void keepsAnotherHomeAlreadyPreferred() throws Exception {
        ComponentName other = new ComponentName("org.other.home", "org.other.home.Home");
        Start.installHome(other);
        // The other home is preferred before launch with a MAIN-only filter; afterwards the
        // preferred list must still hold only that component.
        pm.addPreferredActivity(new IntentFilter(ACTION_MAIN), 0, null, other);
        launch();
        assertEquals(List.of(other), preferred(new ArrayList<>()));
    }

    private List<ComponentName> preferred(List<IntentFilter> filters) {
        List<ComponentName> names = new ArrayList<>();
        pm.getPreferredActivities(filters, names, null);
        return names;
    }

    @Test
    public void startsHomeAndFinishes() {
        Starter starter = launch();
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(CATEGORY_HOME));
        // The flags must equal exactly NEW_TASK combined with RESET_TASK_IF_NEEDED, with no other
        // flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                next.getFlags());
        // isFinishing is true once finish() has been called, so Starter ends itself after starting
        // home.
        assertTrue(starter.isFinishing());
    }
}
