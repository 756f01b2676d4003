/*
 * Drives the GCM flow under Robolectric. Each test broadcasts an intent, lets the manifest's
 * receiver start the service, and runs that service's own looper. It then checks the stored id,
 * the posted notifications, AppActivity's log lines and what reached the push server. Requests to
 * the push host go through the JVM proxy setting to a local server, which queues each one. Tests
 * poll that queue with a timeout because MyHttpClient posts on its own thread. Replies carry the
 * launcher icon bytes, so picture downloads get a decodable image.
 */
package com.elleza.bancaanxu2017;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.library.gcmandroid.EmptyTranslucentActivity;
import com.library.gcmandroid.Notification;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * GCM broadcasts go, as the device would send them, to the manifest's receiver and on to the app's
 * service; the push server is a local HTTP server that the JVM's proxy setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's handler thread and read by tests, so it must be a thread-safe queue.
     * Each entry is the Host header, the path, a space and the body.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private HttpServer server;
    /**
     * Status sent with every reply. It is volatile because a test sets it on its own thread while
     * the server's handler thread reads it.
     */
    private volatile int status = 200;

    @Before
    public void startPushServer() throws Exception {
        final byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the Host header keeps the URL's own host, so a post to push.example
            // is recorded as push.example/push_token.php followed by its body.
            requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                    + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(status, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        // HttpURLConnection routes plain http requests through these properties, so the fixed push
        // URL reaches this server. stopPushServer clears them again.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopPushServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void startRegistersThenHandsOnTheStoredId() throws Exception {
        installGsf();
        Robolectric.buildActivity(AppActivity.class).setup();
        // On the first start no id is stored yet, so the result logged first ends with an empty
        // regId.
        assertEquals("nAction executed: true, regId = ", logs("AppActivity").get(0));
        // With the service package present, startup asks GCM to register by starting a service
        // aimed at that package.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(REGISTER, register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());

        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"), GCMIntentService.class);
        // Waits for the registration post so it has finished before the second start.
        requests.poll(5, TimeUnit.SECONDS);
        ShadowLog.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(logs("AppActivity").contains("OnRegisterIdReceived: reg-1"));
        assertTrue(logs("AppActivity").contains("nAction executed: true, regId = reg-1"));
        // Once an id is stored, startup hands it to the listener instead of registering again, so
        // no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithoutGoogleServicesReturnsTheCheckMessage() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Without the package that installGsf adds, startup returns the check message as its
        // result and starts no registration.
        assertEquals("Device does not have package com.google.android.gsf", logs("AppActivity").get(0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationIsStoredPostedAndHeard() throws Exception {
        installGsf();
        Robolectric.buildActivity(AppActivity.class).setup();
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg 2"), GCMIntentService.class);
        assertEquals("reg 2", Notification.getGCMId(app));
        // URLEncoder turns the space in reg 2 into +, so the body is gcm=reg+2.
        assertEquals("push.example/push_token.php gcm=reg+2", requests.poll(5, TimeUnit.SECONDS));
        assertTrue(logs("AppActivity").contains("OnRegisterIdReceived: reg 2"));
    }

    @Test
    public void unregistrationClearsTheIdAndTellsTheServer() throws Exception {
        // Registers first so there is an old id. The poll drains that registration post, so the
        // next poll sees the unregister post.
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-3"), GCMIntentService.class);
        requests.poll(5, TimeUnit.SECONDS);
        deliver(new Intent(REGISTRATION).putExtra("unregistered", "true"), GCMIntentService.class);
        // The stub clears the stored id to the empty string and passes the old id, reg-3, to
        // onUnregistered. The server then receives that id with unregister=1.
        assertEquals("", Notification.getGCMId(app));
        assertEquals("push.example/push_token.php gcm=reg-3&unregister=1", requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void messagesPostNotificationsThatOpenTheApp() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(new Intent(RECEIVE).putExtra("title", "Hi").putExtra("short_desc", "plain"), GCMIntentService.class);
        // A message without cmd is posted as notification id 0, and tapping it opens
        // EmptyTranslucentActivity.
        android.app.Notification basic = shadowOf(manager).getNotification(0);
        assertEquals("Hi", basic.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(EmptyTranslucentActivity.class.getName(),
                shadowOf(basic.contentIntent).getSavedIntent().getComponent().getClassName());

        deliver(new Intent(RECEIVE).putExtra("title", "Hi").putExtra("short_desc", "rich")
                .putExtra("cmd", "{\"type\":7}"), GCMIntentService.class);
        // Type 7 is looked up as notification id 7. Its tap intent opens AppActivity with a notify
        // extra, which the started activity logs.
        Intent tap = shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(AppActivity.class, tap).setup();
        assertTrue(logs("AppActivity").contains("notify: " + tap.getStringExtra("notify")));

        String host = "127.0.0.1:" + server.getAddress().getPort();
        String thumb = "http://" + host + "/thumb.png";
        deliver(new Intent(RECEIVE).putExtra("title", "Hi").putExtra("short_desc", "picture")
                .putExtra("cmd", "{\"type\":8,\"thumb\":\"" + thumb + "\"}"), GCMIntentService.class);
        // The thumb is fetched from the local server with an empty body, hence the trailing space.
        assertEquals(host + "/thumb.png ", requests.poll(5, TimeUnit.SECONDS));
        // The picture notification appears only after the download, so this polls for up to 500
        // rounds of 10 ms, idling the main looper each time.
        for (int i = 0; i < 500 && shadowOf(manager).getNotification(8) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(manager).getNotification(8).extras.containsKey(android.app.Notification.EXTRA_PICTURE));

        deliver(new Intent(RECEIVE).putExtra("short_desc", "no title"), GCMIntentService.class);
        // Three means the message without a title added nothing beside ids 0, 7 and 8.
        assertEquals(3, shadowOf(manager).size());
    }

    @Test
    public void deletedMessagesAndErrorsReachTheirCallbacks() {
        // RecordingService is built from the same started intent, so the string 4 in total_deleted
        // reaches onDeletedMessages as the int 4.
        RecordingService service = deliver(new Intent(RECEIVE).putExtra("message_type", "deleted_messages")
                .putExtra("total_deleted", "4"), RecordingService.class);
        assertEquals(4, service.deleted);

        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"), GCMIntentService.class);
        assertTrue(logs("GCMIntentService").contains("Received recoverable error: SERVICE_NOT_AVAILABLE"));
        // SERVICE_NOT_AVAILABLE takes the recoverable path, which registers again and so starts a
        // REGISTER service.
        assertEquals(REGISTER, shadowOf(app).getNextStartedService().getAction());

        deliver(new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"), GCMIntentService.class);
        assertTrue(logs("GCMIntentService").contains("Received error: INVALID_SENDER"));
        // Any other error only reaches onError, so nothing is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void postHttp2ReportsFailedRequestsAsErrors() throws Exception {
        // A 500 reply makes getInputStream throw, so postHttp2 calls onError with the URL.
        status = 500;
        assertEquals("error http://push.example/push_token.php", post("http://push.example/push_token.php"));
        // Binds a port and then frees it, so the second post gets a refused connection and also
        // ends in onError.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String nobody = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        assertEquals("error " + nobody, post(nobody));
    }

    /** The app's service, recording the count that reaches onDeletedMessages. */
    public static class RecordingService extends GCMIntentService {
        /**
         * Stays -1 if onDeletedMessages is never called.
         */
        int deleted = -1;

        @Override
        protected void onDeletedMessages(Context context, int total) {
            deleted = total;
            super.onDeletedMessages(context, total);
        }
    }

    private String post(String url) throws Exception {
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<String>();
        MyHttpClient.postHttp2(url, MyHttpClient.getQuery(Collections.singletonList(
                new MyHttpClient.QueryObject("gcm", "x"))), new MyHttpClient.DownloadComplete() {
                    @Override
                    public void onError(String urlStr) {
                        outcome.add("error " + urlStr);
                    }

                    @Override
                    public void onDownloadComplete(byte[] byteArr) {
                        outcome.add("done");
                    }
                });
        String first = outcome.poll(5, TimeUnit.SECONDS);
        // Fails if a second callback follows the first.
        assertNull(outcome.poll(100, TimeUnit.MILLISECONDS));
        return first;
    }

    /** Broadcasts the intent as the device's GCM service does, then runs the service it starts. */
    private <T extends GCMIntentService> T deliver(Intent intent, Class<T> serviceClass) {
        shadowOf(app).clearStartedServices();
        // Adds the app's package name as category, as the device's GCM broadcasts do.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver starts GCMIntentService. A subclass such as RecordingService is then built
        // from that same intent.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        T service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
        // IntentService handles intents on its own worker looper, so idling it runs onHandleIntent
        // before the checks.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        return service;
    }

    private void installGsf() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // The startup check looks for this package, so registering it is enough to pass.
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
