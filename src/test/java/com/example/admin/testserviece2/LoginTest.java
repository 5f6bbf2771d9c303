package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void loginReachesMainScreenWithSessionSaved() {
        MainActivity main = login();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(sp.getString("session", "").isEmpty());
        assertEquals("127.0.0.1:8282", sp.getString("host", ""));
        assertEquals(server.login, sp.getString("login", ""));
    }
}
