package stub;

import android.app.Activity;
import android.widget.EditText;

import com.example.admin.testserviece2.MainActivity;
import com.example.admin.testserviece2.MyService;
import com.example.admin.testserviece2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Path;
import java.time.Duration;

/**
 * The start command (see README): starts the stand-in server, then runs the app on the stand-in
 * host from its launcher, types the driver's login and password (-Dlogin, -Dpassword; the data
 * file's by default), taps the login button and waits for the main screen with the service
 * running. Each screen it reaches is printed as its visible texts and saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    int shots;

    @Test
    public void run() throws Exception {
        DispatchServer server = new DispatchServer(Path.of(System.getProperty("data", "stubs/data.txt"))).start();
        try {
            Host host = new Host(server);
            Activity start = host.launch();
            ((EditText) start.findViewById(R.id.editTextLogin)).setText(System.getProperty("login", server.login));
            ((EditText) start.findViewById(R.id.editTextPassword)).setText(System.getProperty("password", server.password));
            show(host, "login");
            start.findViewById(R.id.btnLogin).performClick();
            host.until("the main screen, or the login screen's answer", () -> host.top() instanceof MainActivity
                    || Host.texts(host.top()).stream().anyMatch(t -> t.startsWith("[toast]") || t.equals("[dialog]")));
            if (host.top() instanceof MainActivity) {
                host.advance(Duration.ofSeconds(2));
                System.out.println("MyService running: " + (host.service(MyService.class) != null));
            }
            show(host, host.top().getClass().getSimpleName());
        } finally {
            server.stop();
        }
    }

    void show(Host host, String name) throws Exception {
        Activity a = host.top();
        Path png = Path.of("target", "screens", String.format("%02d-%s.png", ++shots, name));
        Host.screenshot(a, png);
        System.out.println("=== " + a.getClass().getSimpleName() + " (" + png + ")");
        for (String t : Host.texts(a)) System.out.println("  " + t);
    }
}
