package com.example.admin.testserviece2;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

import stub.DispatchServer;
import stub.Host;

/** Starts the stand-in server and the host for each test, and logs in as the app's user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DispatchServer server;
    protected Host host;

    @Before
    public void startStandIns() throws Exception {
        server = new DispatchServer(Path.of("stubs/data.txt")).start();
        host = new Host(server);
    }

    @After
    public void stopStandIns() {
        host.end();
        server.stop();
    }

    /** Logs in from the launcher with the data file's driver and lands on MainActivity. */
    protected MainActivity login() {
        start_app_activity start = (start_app_activity) host.launch();
        ((EditText) start.findViewById(R.id.editTextLogin)).setText(server.login);
        ((EditText) start.findViewById(R.id.editTextPassword)).setText(server.password);
        start.findViewById(R.id.btnLogin).performClick();
        host.until("main screen", () -> host.top() instanceof MainActivity);
        assertTrue("service " + MyService.checkWorkService + " " + host.services, host.service(MyService.class) != null);
        return (MainActivity) host.top();
    }
}
