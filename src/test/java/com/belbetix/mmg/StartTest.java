/*
 * Runs without AppHarness, so no backend is involved. It checks that a launch with no stored user
 * sends MainActivity straight to login and finishes it. It then checks that login refuses an empty
 * user name before any network request.
 */
package com.belbetix.mmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutUserOpensLoginWhichRefusesEmptyName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Besides the storage permission request, the app starts exactly one of its own screens.
        Intent next = null;
        int appScreens = 0;
        // Drains every started intent, because the storage permission request may be among them,
        // and counts only those whose component is in the app's package.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component, so they are skipped before the class name is
            // read.
            if (started.getComponent() != null && started.getComponent().getClassName().startsWith("com.belbetix.mmg.")) {
                next = started;
                appScreens++;
            }
        }
        assertEquals(1, appScreens);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        // The toast is checked right after the click, with no wait, so the empty-name check must
        // run on the click itself; no activity is started.
        assertEquals("Please enter user name", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
