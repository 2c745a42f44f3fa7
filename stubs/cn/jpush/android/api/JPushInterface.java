// Stand-in for the JPush SDK (cn.jpush.android.api), the push service. init registers this install under a registration
// id "jpush-<n>" (<n> the time of the first init, kept in the "jpush" preferences) and announces it to the app's receivers
// as JPush does; the app sends it to its backend as push_token. While the app runs, this device fetches the pushes
// queued for its registration id from JPush's server (the backend replacement's /jpush, system property snack.jpush)
// every second, and for each one broadcasts NOTIFICATION_RECEIVED to the app and shows a notification whose opening
// broadcasts NOTIFICATION_OPENED, both with the push's extras.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static boolean debug;
    private static BasicPushNotificationBuilder notificationBuilder;
    /** The app this device runs (the context of the last init: a new init is a new start of the app). */
    private static volatile Context app;
    private static final Set<Integer> shown = new HashSet<Integer>();
    private static int lastNotificationId;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("registration_id", null) == null) {
            String id = "jpush-" + System.currentTimeMillis();
            prefs.edit().putString("registration_id", id).commit();
            context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName())
                    .putExtra(EXTRA_REGISTRATION_ID, id));
        }
        if (debug)
            Log.d("JPush", "registration id " + getRegistrationID(context));
        final Context started = context.getApplicationContext();
        if (app != started) {
            app = started;
            Thread connection = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetch(started, getRegistrationID(started));
                }
            }, "jpush");
            connection.setDaemon(true);
            connection.start();
        }
    }

    /** Fetches this device's pushes every second while its app runs; each is shown on the app's main thread. */
    private static void fetch(final Context context, String registrationId) {
        Handler main = new Handler(Looper.getMainLooper());
        String server = System.getProperty("snack.jpush", "http://127.0.0.1:8787/jpush");
        while (app == context) {
            try {
                Thread.sleep(1000);
                InputStream in = new URL(server + "/" + registrationId).openStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    body.write(buf, 0, n);
                in.close();
                JSONArray pushes = new JSONObject(body.toString("UTF-8")).getJSONArray("pushes");
                for (int i = 0; i < pushes.length(); i++) {
                    final JSONObject push = pushes.getJSONObject(i);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (app == context)
                                show(context, push.optString("alert"), push.optString("extras"));
                        }
                    });
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (debug)
                    Log.d("JPush", "no connection to " + server + ": " + e);
            }
        }
    }

    /** A push arrived: the app hears of it, and its notification opens the app through the app's receiver. */
    private static void show(Context context, String alert, String extras) {
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        int id = ++lastNotificationId;
        Intent received = new Intent(ACTION_NOTIFICATION_RECEIVED).setPackage(context.getPackageName())
                .addCategory(context.getPackageName()).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_EXTRA, extras);
        context.sendBroadcast(received);
        PendingIntent open = PendingIntent.getBroadcast(context, id, new Intent(received).setAction(ACTION_NOTIFICATION_OPENED),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("jpush", "JPush", NotificationManager.IMPORTANCE_DEFAULT));
        BasicPushNotificationBuilder look = notificationBuilder;
        Notification notification = new Notification.Builder(context, "jpush")
                .setSmallIcon(look != null && look.statusBarDrawable != 0 ? look.statusBarDrawable : context.getApplicationInfo().icon)
                .setContentTitle(title).setContentText(alert).setContentIntent(open).setAutoCancel(true).build();
        if (look != null) {
            notification.flags |= look.notificationFlags;
            notification.defaults |= look.notificationDefaults;
        }
        manager.notify(id, notification);
        shown.add(id);
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).commit();
        Set<String> tags = Collections.emptySet();
        callback.gotResult(0, alias, tags);
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : shown)
            manager.cancel(id);
        shown.clear();
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        notificationBuilder = builder;
    }

    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        prefs(context).edit().putString("silence_time", startHour + ":" + startMinute + "-" + endHour + ":" + endMinute).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
