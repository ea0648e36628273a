package com.brarodor.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric. Run as the start command
 * ({@code mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false}): it launches every
 * LAUNCHER activity of the manifest, serving examples/ on 127.0.0.1:8000 meanwhile, and saves a
 * picture of each screen to target/screens. Tests use its static methods so that bindService and
 * startService of the app's own services reach real instances, as they do on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final Map<ComponentName, Service> started = new HashMap<>();
    private static int startId;
    private static Application owner;
    /** Paths requested from the examples server, in order. */
    static final List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        HttpServer examples = serveExamples();
        File dir = new File("target/screens");
        dir.mkdirs();
        int shown = 0;
        for (ResolveInfo info : launchers) {
            String name = info.activityInfo.name;
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(name + ": not in the build yet");
                continue;
            }
            ActivityController<? extends Activity> controller = launch(type, new Intent(main).setClassName(app, name));
            pump(2000);
            File png = new File(dir, type.getSimpleName() + ".png");
            save(controller.get().getWindow().getDecorView(), png);
            System.out.println(name + ": " + png);
            controller.pause().stop().destroy();
            pump(200);
            shown++;
        }
        if (shown == 0) {
            System.out.println("No screen compiles yet: nothing to start.");
        }
        if (examples != null) {
            examples.stop(0);
        }
    }

    /**
     * Serves examples/ on 127.0.0.1:8000, where the example playlists' remote entries point. Another
     * test run on this machine may hold the port for a while, so it waits up to ~30 s for it.
     */
    static HttpServer serveExamples() {
        HttpServer server = null;
        for (int i = 0; (server = serveExamplesOnce()) == null && i < 100; i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (server == null) {
            System.out.println("examples/ not served on 127.0.0.1:8000: the port is taken");
        }
        return server;
    }

    private static HttpServer serveExamplesOnce() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            server.createContext("/", exchange -> {
                served.add(exchange.getRequestURI().getPath());
                File file = new File("examples", exchange.getRequestURI().getPath());
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".html") ? "text/html" : "audio/ogg");
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts an activity as the launcher does, with real services behind bindService. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        pump(0);
        return controller;
    }

    /** Hands each started service intent to its real instance and runs the main looper for a while. */
    public static void pump(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            started.clear();
        }
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the screen's list shows at least two rows, 10 s at most. */
    static void awaitList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        long end = System.currentTimeMillis() + 10000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() < 2) && System.currentTimeMillis() < end) {
            pump(50);
        }
    }

    /** The running instance of a service, bound or started, or null. */
    public static <T extends Service> T service(Class<T> type) {
        return type.cast(running(new ComponentName(RuntimeEnvironment.getApplication(), type)));
    }

    /** The bound instance of a service, else the one started here. */
    private static Service running(ComponentName name) {
        Service service = bound(name);
        return service != null ? service : started.get(name);
    }

    private static void deliver(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        // Robolectric lists bindService intents as started too: an action-less one to a bound service is a bind.
        if (intent.getAction() == null && record(name) != null) {
            return;
        }
        Service service = running(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                System.out.println(name.getClassName() + ": not in the build yet");
                return;
            }
        }
        started.put(name, service);
        service.onStartCommand(intent, 0, ++startId);
    }

    private static Service bound(ComponentName name) {
        try {
            Object record = record(name);
            return record == null ? null : (Service) field(record.getClass(), "service").get(record);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Robolectric's record of a service bound (or being bound) with bindService, or null. */
    private static Object record(ComponentName name) {
        try {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            ShadowInstrumentation shadow = Shadow.extract(instrumentation);
            Object services = field(ShadowInstrumentation.class, "realBoundServices").get(shadow);
            return ((Map<?, ?>) field(services.getClass(), "records").get(services)).get(name);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void save(View view, File png) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
