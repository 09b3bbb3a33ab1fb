/*
 * Robolectric tests that drive MainActivity and jservice the way Android would and check what they
 * do: the page loaded into the WebView, the splash, back-key handling, ads and the scheduled job.
 * Ads are checked through the messages the ad stubs log under the tag "ads", read back in order by
 * ads(). The job is run against a local PostsServer, and its notifications are read back through
 * notified(). runJob and notified are static so that Launch can use them too. JUnit builds a new
 * instance for each test, so every test starts with a fresh activity and service.
 */
package co.quaretec.zam.psxon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import server.PostsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String SITE = "http://psxon.example/application/";
    /**
     * setup() takes the activity through create, start and resume, so tests see it as it is once
     * it is on screen.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView browser = activity.findViewById(R.id.webview);
    private final SharedPreferences prefs = activity.prefs;
    /**
     * The service is only created. runJob starts its job by hand because no JobScheduler runs it
     * here.
     */
    private final jservice service = Robolectric.buildService(jservice.class).create().get();

    @After
    public void stopTimer() {
        // MainActivity.timer is static and outlives the activity, so it is cancelled after every
        // test to keep its tasks from running into the next test.
        MainActivity.timer.cancel();
    }

    private static List<String> ads() {
        return ShadowLog.getLogsForTag("ads").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // starts the job as JobScheduler does and waits until serverRequest has handed on its response
    static void runJob(JobService service) throws InterruptedException {
        // No JobParameters are given, because no scheduler started the job.
        service.onStartJob(null);
        CountDownLatch requested = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after the
        // serverRequest queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(requested::countDown);
        requested.await();
        // The result is delivered through the main looper, so idling it lets the response be
        // handed on before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> notified(Context context) {
        // Each notification becomes "title: text", for example "Second: two".
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT))
                .collect(Collectors.toList());
    }

    @Test
    public void startLoadsSiteAsksForBannerAndSchedulesJob() {
        // The first start marks firstrun as false and stores 0 as the last post notified.
        assertEquals(SITE, shadowOf(browser).getLastLoadedUrl());
        assertEquals(List.of("banner requested"), ads());
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(101);
        assertEquals(jservice.class.getName(), job.getService().getClassName());
        assertFalse(prefs.getBoolean("firstrun", true));
        assertEquals(0, prefs.getInt("value", -1));

        prefs.edit().putInt("value", 7).apply(); // a later start keeps the last post notified
        // The first activity's timer is cancelled before the second setup, because @After cancels
        // only the one MainActivity.timer then holds.
        MainActivity.timer.cancel();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(7, prefs.getInt("value", -1));
    }

    @Test
    public void loadedPageHidesSplashShowsInterstitialAndKeepsLinks() {
        View splash = activity.findViewById(R.id.simage);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // This stands in for the WebView reporting a finished load.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, SITE);
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertEquals(List.of("banner requested", "InterstitialAd shown"), ads());
        // Returning true means the activity has loaded the link itself in the same WebView.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, SITE + "post"));
        assertEquals(SITE + "post", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void dragIsConsumedTapIsNot() {
        View.OnTouchListener touch = shadowOf(browser).getOnTouchListener();
        // The arguments are downTime, eventTime, action, x, y and metaState. A move is consumed,
        // while a press is passed on.
        assertTrue(touch.onTouch(browser, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertFalse(touch.onTouch(browser, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }

    @Test
    public void backGoesBackInWebViewThenFinishes() {
        shadowOf(browser).pushEntryToHistory(SITE); // the pages the WebView has shown
        shadowOf(browser).pushEntryToHistory(SITE + "post");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two entries, the first back goes from "post" to SITE. The second finds no history
        // and finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(SITE, browser.getUrl());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerShowsRewardedThenInterstitialOnlyWhileActive() throws InterruptedException {
        // The flag is set before the timer's first run so that the interstitial follows the
        // rewarded ad.
        MainActivity.interestatial = true;
        Thread.sleep(3000); // the timer's first run is 2.5 s after start, the next 90 s later
        // This runs whatever the timer's first run posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // update is run directly rather than waiting 90 s for the timer's next run.
        MainActivity.update.run();
        List<String> shown = List.of("banner requested", "RewardedVideoAd shown", "InterstitialAd shown");
        assertEquals(shown, ads());
        // Once the activity is stopped, further runs of update show no ads.
        controller.pause().stop();
        MainActivity.update.run();
        MainActivity.update.run();
        assertEquals(shown, ads());
        controller.destroy(); // a cancelled timer takes no more tasks
        assertThrows(IllegalStateException.class, () -> MainActivity.timer.schedule(null, 0));
    }

    @Test
    public void jobNotifiesNewestPostOnce() throws Exception {
        // Port 0 lets the system pick a free port, and the next line points serverRequest at it.
        PostsServer site = new PostsServer(0);
        serverRequest.site = "http://127.0.0.1:" + site.http.getAddress().getPort() + "/application/";
        site.add("First", "one");
        site.add("Second", "two");
        runJob(service);
        // Only the newest post is notified, and its post_id, 2, is stored as value.
        assertEquals(List.of("Second: two"), notified(service));
        assertEquals(2, prefs.getInt("value", 0));
        assertTrue(shadowOf(service).getIsJobFinished());

        // Earlier notifications are cleared so that only those from the next run are counted.
        service.getSystemService(NotificationManager.class).cancelAll();
        runJob(service);
        // With no post newer than value 2, nothing is notified.
        assertEquals(List.of(), notified(service));
        site.add("Third", "three");
        runJob(service);
        assertEquals(List.of("Third: three"), notified(service));
        site.http.stop(0);
    }

    @Test
    public void jobWithSiteUnreachableNoPostsOrNotJsonNotifiesNothing() throws Exception {
        PostsServer site = new PostsServer(0);
        // A file named "server" holding "<html>" gives a page that is not JSON when site is the
        // file URL of its folder.
        Path page = Files.writeString(Files.createTempDirectory("page").resolve("server"), "<html>");
        prefs.edit().putInt("value", 5).apply();
        // The three sites are an unreachable port, a server with no posts that answers "[]", and
        // the non-JSON file. For each, the stored value 5 must stay unchanged.
        for (String at : List.of("http://127.0.0.1:1/application/", "http://127.0.0.1:" + site.http.getAddress().getPort() + "/application/", page.getParent().toUri().toString())) {
            serverRequest.site = at;
            runJob(service);
            assertEquals(List.of(), notified(service));
            assertEquals(5, prefs.getInt("value", 0));
        }
        site.http.stop(0);
    }
}
