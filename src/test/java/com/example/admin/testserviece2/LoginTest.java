/*
 * Exercises the launcher's login against the server. A good login saves the session and host and
 * refills the form later. Empty fields or a wrong password keep the launcher with a toast, and a
 * lost server gives a no-connection toast. An unreachable first host is passed over, and an update
 * file that is not a valid package is refused without any installer intent.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The launcher's login: logging in and the app update. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginSavesSessionAsksLocationAndRefillsTheFormNextTime() {
        MainActivity main = login();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(sp.getString("session", "").isEmpty());
        assertEquals("127.0.0.1:8282", sp.getString("host", ""));
        // The password goes to auth.login as its MD5 hash, server.md5(password), not as typed.
        assertEquals(server.md5(server.password), server.last("auth.login").get("passwd"));
        // The host grants only what the app asked for.
        assertEquals(PackageManager.PERMISSION_GRANTED, main.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));

        // A launcher built outside the host must refill both fields from what the earlier login
        // saved.
        start_app_activity again = Robolectric.buildActivity(start_app_activity.class).create().get();
        assertEquals(server.login, ((EditText) again.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals(server.password, ((EditText) again.findViewById(R.id.editTextPassword)).getText().toString());
    }

    @Test
    public void emptyFieldsWrongPasswordAndNoServer() {
        start_app_activity start = (start_app_activity) host.launch();
        EditText login = start.findViewById(R.id.editTextLogin), password = start.findViewById(R.id.editTextPassword);
        start.findViewById(R.id.btnLogin).performClick();
        // Login is checked before password, one toast each, and neither empty case may send
        // auth.login.
        assertEquals("Введите логин.", ShadowToast.getTextOfLatestToast());
        login.setText(server.login);
        start.findViewById(R.id.btnLogin).performClick();
        assertEquals("Введите пароль.", ShadowToast.getTextOfLatestToast());
        // settle runs any queued work first, so a request sent in the background would still show
        // up in server.last.
        host.settle();
        assertNull(server.last("auth.login"));

        // "0000" is not the driver's password, so the server refuses and the app stays on the
        // launcher.
        password.setText("0000");
        start.findViewById(R.id.btnLogin).performClick();
        host.settle();
        assertEquals("Неверный логин или пароль.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof start_app_activity);

        // With the server stopped, host.until waits for the no-connection toast rather than
        // relying on a single settle.
        server.stop();
        password.setText(server.password);
        start.findViewById(R.id.btnLogin).performClick();
        host.until("no connection", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Нет соединения с сервером!"));
        assertTrue(host.top() instanceof start_app_activity);
    }

    @Test
    public void anUnreachableServerIsSkippedForTheNext() {
        server.regionHosts.add(0, "127.0.0.1:1");
        MainActivity main = login();
        assertEquals("127.0.0.1:8282", PreferenceManager.getDefaultSharedPreferences(main).getString("host", ""));
    }

    @Test
    public void anUpdateThatIsNotThisAppsSignedPackageIsRefused() {
        // Release "2.0" announces an update whose bytes are not an Android package. Package
        // installs are allowed here, so only the app's own package check can stop it.
        server.release = "2.0";
        server.updateFile = "not an android package".getBytes();
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        start_app_activity start = (start_app_activity) host.launch();
        ((EditText) start.findViewById(R.id.editTextLogin)).setText(server.login);
        ((EditText) start.findViewById(R.id.editTextPassword)).setText(server.password);
        start.findViewById(R.id.btnLogin).performClick();
        host.until("update refused", () -> "Ошибка обновления!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.top() instanceof start_app_activity);
        // An empty host.external shows that no installer or other outside intent was sent.
        assertTrue(host.external.isEmpty());
    }
}
