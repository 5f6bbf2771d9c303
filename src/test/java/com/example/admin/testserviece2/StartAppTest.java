/*
 * Builds start_app_activity through create, start and resume, and checks its login field, password
 * field and login button exist.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherShowsLoginForm() {
        // setup() drives the activity to the resumed state, so a failure while creating it fails
        // here.
        start_app_activity a = Robolectric.buildActivity(start_app_activity.class).setup().get();
        assertNotNull((EditText) a.findViewById(R.id.editTextLogin));
        assertNotNull((EditText) a.findViewById(R.id.editTextPassword));
        assertNotNull((Button) a.findViewById(R.id.btnLogin));
    }
}
