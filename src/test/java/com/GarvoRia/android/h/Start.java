package com.GarvoRia.android.h;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: runs the app in Robolectric as a phone's launcher would and prints the
 * intents that it starts. `mvn -q test -Dtest=Start`; the test command leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    /** The launcher's part: creates the activity that the package's launch intent names, and resumes it. */
    static ActivityController<? extends Activity> launch() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> named = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(named, launch).create().start().resume();
    }

    @Test
    public void start() throws Exception
    {
        ActivityController<? extends Activity> controller = launch();
        Intent first = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("launch: " + first.getAction() + " " + first.getDataString());

        controller.pause().stop().restart();
        Intent second = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("return: " + second.getComponent().flattenToShortString() + " " + second.getDataString());
    }
}
