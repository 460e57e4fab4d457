/*
 * Runs as a started Android service that routes each incoming intent, by its action string, to a
 * handler class and runs that handler on a fixed thread pool. onCreate fills the action-to-handler
 * map, and onStartCommand passes every intent to onHandleIntent. onHandleIntent looks up the
 * class, creates a fresh handler, copies the intent and queues the work. Whether the handler
 * finishes, throws, or no handler exists, the wakeful intent is completed, which releases the wake
 * lock ServiceReceiver took. onDestroy shuts the pool down.
 */
package com.pribelix.android.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.internal.handlers.BootHandler;
import com.pribelix.android.sdk.internal.handlers.GCMServiceHandler;
import com.pribelix.android.sdk.internal.handlers.LocalNotificationHandler;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.handlers.SessionServiceHandler;
import com.pribelix.android.sdk.internal.handlers.geo.GeoPollAlarmReceiver;
import com.pribelix.android.sdk.internal.handlers.geo.GeoSignificantDistanceHandler;
import com.pribelix.android.sdk.internal.handlers.geo.GeoSignificantTimeHandler;
import com.pribelix.android.sdk.internal.handlers.geo.GeoTransitionHandler;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OLService extends Service {
    public static final String SESSION_ACTION = "com.pribelix.action.session";
    public static final String GCM_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    public static final String LOCAL_ACTION = "com.pribelix.action.local";
    public static final String GEO_TRANSITION_ACTION = "com.pribelix.android.sdk.location.geo.transition";
    public static final String GEO_SIGNIFICANT_DISTANCE_ACTION = "com.pribelix.android.sdk.location.geo.significantdistance";
    public static final String GEO_POLL_ALARM_ACTION = "com.pribelix.android.sdk.location.geo.alarm";
    public static final String GEO_SIGNIFICANT_TIME_ACTION = "com.pribelix.android.sdk.location.geo.significanttime";
    public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

    /**
     * The pool size is fixed once, when the class loads; with 4 cores there are 4 threads, and
     * further handlers wait in the pool's queue until a thread frees up.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Keys are action strings, values are handler classes; a new handler object is made per
     * intent, so handlers share no state through this map.
     */
    private final Map<String, Class<? extends ServiceHandler>> serviceMap = new HashMap<>();
    final ExecutorService executeService = Executors.newFixedThreadPool(NUMBER_OF_CORES);

    public OLService() {
        super();
    }

    /**
     * Pre-registers one action; if the framework later calls onCreate, the fixed entries are added
     * too, and the same action key there replaces this one.
     */
    OLService(String action, Class<? extends ServiceHandler> handler) {
        serviceMap.put(action, handler);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // actions are determined by constants defined in this class
        serviceMap.put(SESSION_ACTION, SessionServiceHandler.class);
        serviceMap.put(GCM_ACTION, GCMServiceHandler.class);
        serviceMap.put(LOCAL_ACTION, LocalNotificationHandler.class);
        serviceMap.put(GEO_TRANSITION_ACTION, GeoTransitionHandler.class);
        serviceMap.put(GEO_SIGNIFICANT_DISTANCE_ACTION, GeoSignificantDistanceHandler.class);
        serviceMap.put(GEO_POLL_ALARM_ACTION, GeoPollAlarmReceiver.class);
        // Significant-time intents have their own handler.
        serviceMap.put(GEO_SIGNIFICANT_TIME_ACTION, GeoSignificantTimeHandler.class);
        serviceMap.put(BOOT_ACTION, BootHandler.class);
    }

    protected void onHandleIntent(final Intent intent) {
        try {
            String action = intent.getAction();

            Logger.v("OLService Called with action " + action);

            // A null or unknown action finds no class and takes the else branch below.
            Class<? extends ServiceHandler> handlerClass = serviceMap.get(action);
            if (handlerClass != null) {
                // Needs an accessible no-argument constructor on the handler; if creation fails,
                // the outer catch logs it and still completes the intent.
                final ServiceHandler handler = handlerClass.newInstance();
                // The handler gets this copy; the original intent is kept only to hand back to
                // completeWakefulIntent.
                final Intent dupIntent = new Intent(intent);

                executeService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.handleIntent(OLService.this, dupIntent);
                        } catch (Exception e) {
                            Logger.e("Error whilst handling service.", e);
                        } finally {
                            // In finally so the wake lock is released even when the handler
                            // throws.
                            ServiceReceiver.completeWakefulIntent(intent);
                        }
                    }
                });
            } else {
                // Thrown only to reach the catch below, which logs it and completes the intent so
                // the wake lock is not left held.
                throw (new LibraryException("No service handler class found for action:"+action));
            }
        } catch(Exception e) {
            Logger.e("Error running service handler.", e);
            ServiceReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Handlers already queued still run; the pool's threads end once they are done.
        executeService.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.onHandleIntent(intent);
        // START_NOT_STICKY stops Android from recreating the service with a null intent after the
        // process is killed, so onHandleIntent sees only intents that were actually delivered.
        return START_NOT_STICKY;
    }
}
