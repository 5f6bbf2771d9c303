package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host (the system that runs the app), on top of Robolectric: it does
 * only the host's part. It creates each activity or service that a startActivity / startService
 * names (an existing singleTask activity gets the intent as a new intent), pauses the screen
 * below a new one, destroys finished screens and stopped services, grants the permissions the app
 * asks for and answers its request, and runs the main looper while time passes. When the app
 * calls System.exit the host ends the app's process: no screen runs after it.
 */
public class Host {
    public final Application app;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents no activity of the app takes (a call, a map, the store, system settings). */
    public final List<Intent> external = new ArrayList<>();
    /** Permissions the user refuses when the app asks; any other is allowed. */
    public final Set<String> refused = new HashSet<>();
    /** The sounds the app played, in order. */
    public final List<DataSource> sounds = new CopyOnWriteArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final DispatchServer server;
    public boolean exited;

    static final class AppExit extends SecurityException {
        AppExit() {
            super("The app called System.exit");
        }
    }

    static volatile boolean catchExit;

    static {
        // The app's System.exit ends the app, not the JVM that hosts it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkPermission(Permission perm, Object context) {}

            @Override
            public void checkExit(int status) {
                if (catchExit) throw new AppExit();
            }
        });
    }

    /** The app's static fields as a new process has them, class by class. */
    private static final Map<Field, Object> FRESH = new LinkedHashMap<>();

    /**
     * Gives the app a new process: its classes' static fields (and LocalBroadcastManager's) get
     * back the values their class initialisation gave them, as when Android starts the app anew.
     */
    static void newProcess() {
        if (FRESH.isEmpty()) {
            for (String pkg : List.of("com.example.admin.testserviece2", "ru.galtebex", "androidx.localbroadcastmanager"))
                for (Class<?> c : classes(pkg))
                    for (Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) continue;
                        f.setAccessible(true);
                        try {
                            FRESH.put(f, copy(f.get(null)));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
            return;
        }
        FRESH.forEach((f, v) -> {
            try {
                f.set(null, copy(v));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Object copy(Object v) {
        return v instanceof ArrayList<?> l ? new ArrayList<>(l) : v;
    }

    private static List<Class<?>> classes(String pkg) {
        List<Class<?>> out = new ArrayList<>();
        String dir = pkg.replace('.', '/');
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources(dir))) {
                if ("file".equals(url.getProtocol())) {
                    try (var files = Files.list(Path.of(url.toURI()))) {
                        for (Path p : (Iterable<Path>) files::iterator) {
                            String n = p.getFileName().toString();
                            if (n.endsWith(".class")) out.add(Class.forName(pkg + "." + n.replace(".class", "")));
                        }
                    }
                } else {
                    String jar = url.getPath().substring(5, url.getPath().indexOf('!'));
                    try (var zip = new java.util.zip.ZipFile(jar)) {
                        for (var e : Collections.list(zip.entries())) {
                            String n = e.getName();
                            if (n.startsWith(dir + "/") && n.endsWith(".class") && n.indexOf('/', dir.length() + 1) < 0)
                                out.add(Class.forName(n.replace('/', '.').replace(".class", "")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't list " + pkg, e);
        }
        return out;
    }

    public Host(DispatchServer server) {
        newProcess();
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        // The sound device: every sound the app plays lasts 0.4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        // The device has been on for a while, and its GPS and network location are on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The system's own screens: the permission dialog, settings, the installer, the dialer
        // and the app store. No map app is installed.
        Intent ask = app.getPackageManager().buildRequestPermissionsIntent(new String[]{"android.permission.CAMERA"});
        system(ask.getPackage(), ask.getAction(), null);
        system("settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        system("settings", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
        system("settings", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package");
        system("installer", Intent.ACTION_INSTALL_PACKAGE, "content");
        system("dialer", Intent.ACTION_CALL, "tel");
        system("store", Intent.ACTION_VIEW, "market");
    }

    private void system(String name, String action, String scheme) {
        String pkg = name.contains(".") ? name : "android.host." + name;
        ComponentName cn = new ComponentName(pkg, pkg + ".Screen");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    public Activity top() {
        for (int k = screens.size() - 1; k >= 0; k--) {
            Activity a = screens.get(k).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        if (a == null || !cls.isInstance(a))
            throw new AssertionError("On screen: " + (a == null ? "none" : a.getClass().getSimpleName()) + ", expected " + cls.getSimpleName());
        return (T) a;
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    /** Whether the app played this raw sound. */
    public boolean played(int rawId) {
        return sounds.contains(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + rawId)));
    }

    /** The device's location provider reports a fix. */
    public void location(String provider, double lat, double lng, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** The GPS receiver reports an NMEA sentence. */
    public void nmea(String sentence) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateNmeaMessage(sentence, System.currentTimeMillis());
        settle();
    }

    /** Does whatever the app asked the host for, once. Returns whether there was anything. */
    boolean step() {
        boolean busy = false;
        catchExit = true;
        try {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while (!exited && (i = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(i);
                busy = true;
            }
            while (!exited && (i = shadowOf(app).getNextStartedService()) != null) {
                startService(i);
                busy = true;
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                stopService(i);
                busy = true;
            }
            busy |= grantPermissions();
            busy |= closeFinished();
        } catch (AppExit e) {
            end();
            busy = true;
        } finally {
            catchExit = false;
        }
        return busy;
    }

    private void startActivity(Intent intent) throws AppExit {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity top = top();
        ActivityController<? extends Activity> existing = null;
        if (launchMode(cn) == ActivityInfo.LAUNCH_SINGLE_TASK)
            for (ActivityController<? extends Activity> c : screens)
                if (c.get().getClass() == cls && !c.get().isFinishing()) existing = c;
        if (top != null && top != (existing == null ? null : existing.get()))
            pause(controller(top));
        try {
            if (existing != null) {
                // Screens above a singleTask activity are cleared, and it gets the intent.
                for (int k = screens.size() - 1; k > screens.indexOf(existing); k--) {
                    screens.get(k).get().finish();
                }
                closeFinished();
                existing.newIntent(intent);
                bringUp(existing);
            } else {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
                screens.add(c);
                c.setup();
                states.put(c.get(), RESUMED);
            }
        } finally {
            if (top != null && !top.isFinishing() && top != top()) stop(controller(top));
        }
    }

    static final int RESUMED = 2, PAUSED = 1, STOPPED = 0;
    /** The lifecycle state of each hosted screen. */
    private final Map<Activity, Integer> states = new IdentityHashMap<>();

    private void pause(ActivityController<? extends Activity> c) {
        if (states.get(c.get()) == RESUMED) c.pause();
        if (states.get(c.get()) == RESUMED) states.put(c.get(), PAUSED);
    }

    private void stop(ActivityController<? extends Activity> c) {
        pause(c);
        if (states.get(c.get()) == PAUSED) c.stop();
        states.put(c.get(), STOPPED);
    }

    private void bringUp(ActivityController<? extends Activity> c) {
        if (states.get(c.get()) == STOPPED) c.restart();
        if (states.get(c.get()) != RESUMED) c.resume();
        states.put(c.get(), RESUMED);
    }

    private void destroy(ActivityController<? extends Activity> c) {
        stop(c);
        c.destroy();
        states.remove(c.get());
    }

    private int launchMode(ComponentName cn) {
        try {
            return app.getPackageManager().getActivityInfo(cn, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : screens) if (c.get() == a) return c;
        throw new IllegalStateException("Not hosted: " + a);
    }

    private boolean closeFinished() {
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (!c.get().isFinishing()) continue;
            screens.remove(c);
            destroy(c);
            any = true;
        }
        Activity top = top();
        if (any && top != null) bringUp(controller(top));
        return any;
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopService(Intent intent) {
        try {
            ServiceController<? extends Service> c = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (c != null) c.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers what a screen asked for, as a user who allows all but the refused permissions. */
    private boolean grantPermissions() {
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            Activity a = c.get();
            ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
            if (req == null || !answered.add(req)) continue;
            int[] results = new int[req.requestedPermissions.length];
            for (int k = 0; k < results.length; k++) {
                if (refused.contains(req.requestedPermissions[k])) results[k] = PackageManager.PERMISSION_DENIED;
                else shadowOf(app).grantPermissions(req.requestedPermissions[k]);
            }
            Intent result = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
                    Activity.RESULT_OK, result);
            any = true;
        }
        return any;
    }

    /** The user comes back from the system screen (settings...) that the top screen opened for a result. */
    public void returnFromSystemScreen(int resultCode) {
        Activity a = top();
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(a).getNextStartedActivityForResult();
        } while (r != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()));
        if (r == null) throw new AssertionError("No system screen was opened for a result");
        shadowOf(a).receiveResult(r.intent, resultCode, null);
        settle();
    }

    /** The device turns: the top screen is made anew, as Android does on a configuration change. */
    public void rotate() {
        ActivityController<? extends Activity> c = controller(top());
        Integer state = states.remove(c.get());
        c.recreate();
        states.put(c.get(), state);
        settle();
    }

    /** Ends the app's process: every screen and service is destroyed. */
    public void end() {
        exited = true;
        for (ActivityController<? extends Activity> c : screens) {
            try {
                c.get().finish();
                destroy(c);
            } catch (RuntimeException ignored) {
                // the process is gone
            }
        }
        screens.clear();
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Runs the app until it waits for nothing: no task due, no reply outstanding. */
    public void settle() {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        int quiet = 0;
        long seen = -1;
        while (quiet < 4 && System.nanoTime() < deadline) {
            boolean busy = step();
            long requests = server == null ? 0 : server.requests.get();
            if (busy || requests != seen || !shadowOf(Looper.getMainLooper()).isIdle()) quiet = 0;
            else quiet++;
            seen = requests;
            sleep(25);
        }
    }

    /** Runs the app until the condition holds (or fails after 20 s). */
    public void until(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out waiting for: " + what);
            step();
            sleep(20);
        }
        settle();
    }

    /** Lets the given time pass on the app's clock, a second at a time. */
    public void advance(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, time.toMillis() - ms)));
            settle();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The texts a person sees on the top screen, then its dialog and the last toast. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        if (a != null) collect(a.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.add("[dialog]");
            collect(d.getWindow().getDecorView(), out);
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null) out.add("[toast] " + ShadowToast.getTextOfLatestToast());
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView tv && tv.getText().length() > 0) out.add(tv.getText().toString());
        if (v instanceof ViewGroup g)
            for (int k = 0; k < g.getChildCount(); k++) collect(g.getChildAt(k), out);
    }

    /** Draws the top screen into a PNG file. */
    public static void screenshot(Activity a, Path file) throws IOException {
        View root = a.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        Files.createDirectories(file.getParent());
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
