/*
 * Tests run in Robolectric to check that HActivity, started through Start.launch, opens a site
 * address carrying a device id and the display size. On returning to it, the activity opens the
 * address again with a fresh token. The tests also cover the address builder, the id lookup and
 * the settings file helpers. Files written at device paths are recorded in a shared list so that
 * tearDown can remove them after each test.
 */
package com.GarvoRia.android.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HActivityTest
{
    /**
     * Group 1 is a 20-character lowercase hex token, group 2 is the id after the underscore, and
     * group 3 is the rest of the query, which holds the size parameters or nothing.
     */
    private static final Pattern URL = Pattern.compile(
        "https://www\\.sample-portal\\.example/servlet/GarvoRiaSv\\?bri_ss3=([0-9a-f]{20})huaqi01_(\\w+)(.*)");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ordered so that each new folder comes before anything inside it; tearDown relies on this
     * order.
     */
    private final List<File> made = new ArrayList<>();

    /** Writes text at a device path, noting each file and folder it makes so that tearDown removes them. */
    private void deviceFile(String path, String text) throws Exception
    {
        // New entries go in at this index, so walking upward puts each parent ahead of its child:
        // for /a/b/c.txt with /a existing, the list gains [b, c.txt].
        int at = made.size();
        for (File f = new File(path); !f.exists(); f = f.getParentFile())
            made.add(at, f);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown()
    {
        // Reverse order deletes each file before its folder; File.delete fails on a folder that
        // still has entries.
        for (int i = made.size() - 1; i >= 0; i--)
            made.get(i).delete();
    }

    private static Matcher url(String address)
    {
        Matcher m = URL.matcher(address);
        // The address is the failure message, so a mismatch shows what was actually produced.
        assertTrue(address, m.matches());
        return m;
    }

    @Test
    public void launchAndReturnOpenTheSiteWithTheDisplaySize() throws Exception
    {
        // Writing the absolute own id file fixes the id, so group 2 must read 4242.
        deviceFile(HActivity.FILENAME_SYSID_ABS_H, "4242");
        ActivityController<? extends Activity> controller = Start.launch();
        Activity activity = controller.get();
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the size the activity sees, so the expected suffix matches whatever display
        // Robolectric reports.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        Matcher m1 = url(first.getDataString());
        assertEquals("4242", m1.group(2));
        assertEquals("&bri_dw=" + dm.widthPixels + "&bri_dh=" + dm.heightPixels, m1.group(3));

        // Pause, stop and restart stand in for the user coming back, which makes the activity
        // start a second intent.
        controller.pause().stop().restart();
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, second.getAction());
        assertEquals("com.android.browser", second.getComponent().getPackageName());
        assertEquals("com.android.browser.BrowserActivity", second.getComponent().getClassName());
        Matcher m2 = url(second.getDataString());
        // Each opening draws a new token while the id and size stay the same.
        assertNotEquals(m1.group(1), m2.group(1));
        assertEquals("4242", m2.group(2));
        assertEquals(m1.group(3), m2.group(3));

        // Without the stock browser, the return opens the site in whichever browser there is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName other = new ComponentName("org.other.browser", "org.other.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(other, web);
        // With checkActivities on, the stock browser is not registered and only the added one
        // resolves, so the third intent must be implicit.
        controller.pause().stop().restart();
        Intent third = shadowOf(activity).getNextStartedActivity();
        assertNull(third.getComponent());
        assertEquals("4242", url(third.getDataString()).group(2));
    }

    @Test
    public void getDnAddsTheSizeOnlyWhenBothAreNonZero() throws Exception
    {
        deviceFile(HActivity.FILENAME_SYSID_ABS_H, "77");
        Matcher m = url(HActivity.get_dn(context, 320, 480));
        assertEquals("77", m.group(2));
        assertEquals("&bri_dw=320&bri_dh=480", m.group(3));
        // A zero width or height drops the size part completely, leaving group 3 empty.
        assertEquals("", url(HActivity.get_dn(context, 0, 480)).group(3));
        assertEquals("", url(HActivity.get_dn(context, 320, 0)).group(3));
    }

    @Test
    public void getSysidMakesAndStoresANewIdWhenNoDeviceFileStands()
    {
        String id = HActivity.get_sysid(context);
        // With no device file present, a 14 to 17 digit id is generated and saved in the app's
        // files folder.
        assertTrue(id, id.matches("\\d{14,17}"));
        assertEquals(id, HActivity.ReadSettings(context, HActivity.FILENAME_SYSID, "UTF-8", false));
    }

    @Test
    public void getSysidPrefersANonEmptyOwnFileAndSkipsAnEmptyOne() throws Exception
    {
        deviceFile(HActivity.FILENAME_SYSID_ABS_S, "other");
        deviceFile(HActivity.FILENAME_SYSID_ABS_H, "own");
        assertEquals("own", HActivity.get_sysid(context));
        deviceFile(HActivity.FILENAME_SYSID_ABS_H, "");
        assertEquals("other", HActivity.get_sysid(context));
    }

    @Test
    public void settingsRoundTripAndReadNullForEmptyOrMissingFiles()
    {
        HActivity.WriteSettings(context, "s.txt", "Grüße 日本", "UTF-8");
        assertEquals("Grüße 日本", HActivity.ReadSettings(context, "s.txt", "UTF-8", false));
        String path = new File(context.getFilesDir(), "s.txt").getPath();
        // The flag true treats the name as an absolute path, and it reaches the same file.
        assertEquals("Grüße 日本", HActivity.ReadSettings(context, path, "UTF-8", true));

        HActivity.WriteSettings(context, "s.txt", "", "UTF-8");
        // An empty file reads as null, the same as a missing one.
        assertNull(HActivity.ReadSettings(context, "s.txt", "UTF-8", false));
        assertNull(HActivity.ReadSettings(context, "missing.txt", "UTF-8", false));
    }
}
