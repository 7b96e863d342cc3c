/*
 * Prints what a new user sees on the first screen instead of asserting it. The test builds
 * MainActivity from the package's launch intent, takes the first activity it starts and builds
 * LoginActivity from that intent. It then walks the window's view tree with print, one line per
 * visible text view.
 */
package com.belbetix.mmg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example (not part of `mvn test`): starts the backend stand-in, launches the
 * launcher activity as the launcher would, follows where it sends a new user and prints what that
 * first screen shows.
 */
public class StartExample extends AppHarness {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Using the package manager's launch intent gives MainActivity the same intent the
        // launcher would send it.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Backend stand-in: " + backend.baseUrl());
        System.out.println("Launched " + launch.getComponent().getShortClassName() + ", which opened " + next.getComponent().getShortClassName());
        // LoginActivity is built whatever class the started intent names; the line above prints
        // that class so the two can be compared.
        Activity first = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        print(first.getWindow().getDecorView(), "  ");
    }

    /**
     * Skips any view that is not visible, along with its whole subtree. Text views, which include
     * buttons and edit fields, print their text, or their hint in brackets when the text is empty.
     * Every level uses the same indent, so the output is a flat list in tree order.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
