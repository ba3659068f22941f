/*
 * Base class for Robolectric tests that stands in for the Android system. It creates each service
 * once and keeps its controller, delivers the intents the app starts to those instances, binds
 * AudioCacheService, collects local broadcasts in a list and serves bytes from a local HTTP
 * server. Tests poll with await, which keeps running started services and the main looper until a
 * condition holds or ten seconds pass. After each test, stopAll destroys the services and waits
 * for their background threads, so no work spills into the next test.
 */
package os.useful.jrock.nou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: runs the services that the app starts
 * (one instance per service, as the system keeps it), binds AudioCacheService, records local
 * broadcasts and serves audio from a local HTTP server.
 */
abstract class HostTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so the list can be iterated while the receiver adds to it.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Keyed by service class name, so each service class has one instance for the whole test.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises with every delivered start, so each startCommand gets a distinct id.
     */
    private int startId;
    private HttpServer server;
    final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    HostTest() {
        // Records every MediaPlayer that Robolectric creates, so playing can inspect the latest
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    // the services and the broadcast manager outlive the test: stop what it started, and wait
    // for the work it started (the IntentServices' workers, a download) to end within it
    @After
    public void stopAll() throws Exception {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) server.stop(0);
        for (ServiceController<? extends Service> controller : services.values())
            if (controller.get() instanceof IntentService)
                ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper").getThread().join();
        // Submits an empty task to FileDownloader's static executor and blocks until that task has
        // run.
        ReflectionHelpers.<ExecutorService>getStaticField(FileDownloader.class, "executor")
                .submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle(); // their last broadcasts
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Creates the service only on the first request; later calls return the same instance, as
        // the system would.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            Intent intent = new Intent(app, type);
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
            // Registers the cache service's binder so the app's bindService calls connect to this
            // same instance.
            if (type == AudioCacheService.class)
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, type), controller.get().onBind(intent));
        }
        return (T) controller.get();
    }

    void runServices() {
        // Drains every intent the app has started, including any started while earlier ones were
        // being delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records bindService's intent too; every start of the cache has an action
            if (intent.getAction() == null
                    && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                continue;
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Delivers the intent to the kept instance with a fresh start id.
            services.get(intent.getComponent().getClassName()).withIntent(intent)
                    .startCommand(0, ++startId);
        }
    }

    // runs the started services and the main looper until the condition holds
    void await(BooleanSupplier condition) {
        // Ten-second limit, polled every 5 ms. Each round first delivers started services and
        // idles the main looper, then tests the condition.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Adds the DEFAULT category so the filter also matches broadcasts whose intents carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    Intent received(String action) {
        // Returns the first recorded broadcast with that action, or null; tests clear the list to
        // ignore older ones.
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction())) return intent;
        return null;
    }

    Intent awaitBroadcast(String action) {
        await(() -> received(action) != null);
        return received(action);
    }

    // the media framework's part: these sources hold a second of audio
    void media(String... sources) {
        for (String source : sources)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    // the last MediaPlayer made plays the source
    boolean playing(String source) {
        if (players.isEmpty()) return false;
        // Only the latest player counts, and it must have this data source and be in STARTED.
        ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
        return DataSource.toDataSource(source).equals(player.getDataSource())
                && player.getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** Serves body at path on 127.0.0.1; with a gate, half of it, then the rest once the gate opens. */
    String serve(String path, String contentType, byte[] body, CountDownLatch gate) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // Each path gets its own handler on the shared server, which listens on a port the system
        // chose (port 0).
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Example: a 20000-byte body with a gate sends 10000 bytes, flushes, blocks on the
                // gate, then sends the other 10000.
                int half = gate == null ? body.length : body.length / 2;
                out.write(body, 0, half);
                out.flush();
                if (gate != null) gate.await();
                out.write(body, half, body.length - half);
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
