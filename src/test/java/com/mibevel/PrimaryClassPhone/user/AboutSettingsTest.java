/*
 * Checks the About and permission-settings screens. About must show its title, version and company
 * text, and closes from its header back button. Settings must tick each box from the permission
 * state that Robolectric reports, open the system app-details page when a box is tapped, and
 * refresh the boxes on resume.
 */
package com.mibevel.PrimaryClassPhone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {

    @Test
    public void aboutShowsVersionAndCompany() {
        // setupActivity runs the full create-to-resume path; the instanceof check confirms the
        // manifest's Application class is in use.
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertTrue(about.getApplication() instanceof MyApplication);
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.head_title)).getText().toString());
        assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(about.getString(R.string.about_company_info),
                ((TextView) about.findViewById(R.id.infoTextView)).getText().toString());
        // The call button has no assertion; the click must simply not throw.
        about.findViewById(R.id.callButton).performClick();
        about.findViewById(R.id.head_left).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsShowsPermissionStateAndOpensAppDetails() {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Camera is granted while microphone and storage are denied, so exactly one box should
        // start ticked.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        CheckBox camera = settings.findViewById(R.id.cameraCheckBox);
        CheckBox microphone = settings.findViewById(R.id.microphoneCheckBox);
        CheckBox album = settings.findViewById(R.id.albumCheckBox);
        assertTrue(camera.isChecked());
        assertFalse(microphone.isChecked());
        assertFalse(album.isChecked());

        // Tapping an unticked box changes no permission itself; it sends the user to the system
        // details page for this package.
        microphone.performClick();
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:com.mibevel.PrimaryClassPhone", opened.getDataString());

        // Back from the system screen: the boxes follow the state now granted.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A pause and resume stand in for coming back from the system screen; the boxes are
        // re-read on resume, so the newly granted microphone shows ticked.
        controller.pause().resume();
        assertTrue(microphone.isChecked());
    }
}
