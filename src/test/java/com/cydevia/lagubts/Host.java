package com.cydevia.lagubts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the device's part for the app under Robolectric: it creates each service that the manifest
 * resolves an intent to, starts every intent that the app has started on it in turn, and idles the
 * main looper so local broadcasts are delivered.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name. bind and onStartCommand therefore reach the same
     * instance, which stays up until close.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Shared by all plain services and counting from 1, as start ids do.
     */
    private int startId;

    /** Binds the service as a caller in the app would and gives the service that its binder holds. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // Throws ClassCastException unless the service's binder is a ServiceBinder.
        return ((ServiceBinder<T>) service(intent).onBind(intent)).getService();
    }

    /** Starts each service intent that the app has started, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        // Delivers pending broadcasts first, since their receivers may start services.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> serviceClass = resolve(intent);
            // An IntentService is built fresh for each intent and destroyed after that one intent.
            // Other services keep their instance.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent)
                        .create().handleIntent().destroy();
            } else {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
            // Broadcasts from this intent, and services they start, join the same loop.
            idle();
        }
    }

    /** Records every local broadcast of these actions. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        listen(received::add, actions);
        return received;
    }

    void listen(Consumer<Intent> listener, String... actions) {
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category match as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.accept(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Idles the main looper until the condition holds, for answers that come from a background thread. */
    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. On timeout it returns quietly and the next
        // assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Destroys the services that it created and drops its receivers, as the device does at the end. */
    void close() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Class<?> resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // Every intent must resolve through the test manifest. Otherwise the test stops here.
        if (info == null) {
            throw new IllegalStateException("No service in the manifest for " + intent);
        }
        try {
            return Class.forName(info.serviceInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a plain service, created on its first intent. */
    @SuppressWarnings("unchecked")
    private Service service(Intent intent) {
        Class<? extends Service> serviceClass = (Class<? extends Service>) resolve(intent);
        // The intent of the first call is the one that create() sees.
        return running.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass, intent).create()).get();
    }
}
