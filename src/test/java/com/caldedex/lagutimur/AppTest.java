package com.caldedex.lagutimur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests: plays the Android host under Robolectric. It runs the services the code
 * starts, records local broadcasts and serves HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** Requests the test server has answered. */
    protected int requests;

    @After
    public void resetHost() {
        if (server != null) {
            server.stop(0);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent in the named service as Android would, waiting for IntentService work. */
    protected static <T extends Service> T run(Class<T> service, Intent intent) {
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        if (started instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
        }
        idle();
        return started;
    }

    /** Runs the next service intent the code started, in the service it names; null when none. */
    protected Service runStarted() {
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return null;
        }
        try {
            return run(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts with the given actions. */
    protected List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Serves every request with this answer on 127.0.0.1; gives the server's base URL. */
    protected String serve(final int status, final String contentType, final byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
