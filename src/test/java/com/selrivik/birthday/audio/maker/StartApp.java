/*
 * Finds the launcher activity through the package manager's manifest data and creates it by class
 * name. It then walks the window's view tree depth first, printing visible text in layout order.
 */
package com.selrivik.birthday.audio.maker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the tests): launches the app's launcher activity under
 * Robolectric, as the home screen would, and prints the text that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If no launcher activity is declared for this package, launcher is null and the next line
        // throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The launch intent is passed in so that the activity's getIntent sees the same
        // MAIN/LAUNCHER intent the home screen would send.
        View screen = Robolectric.buildActivity(activity, launch).setup().get().getWindow().getDecorView();
        System.out.println("== " + launcher.activityInfo.name + " shows:");
        print(screen);
    }

    private static void print(View view) {
        // Buttons and other TextView subclasses pass this check too. Hidden or empty views are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
