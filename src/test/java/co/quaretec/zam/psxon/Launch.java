/*
 * Starts the app once under Robolectric and prints what a user would meet: the URL in the WebView
 * and whether the splash shows before and after the page loads, the job scheduled as 101 with its
 * interval, and the notifications after one run of the job.
 */
package co.quaretec.zam.psxon;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

// The start (see README): prints what a person would see.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // The system property "site" overrides the default, for example to point at a PostsServer
        // started on a chosen port.
        serverRequest.site = System.getProperty("site", serverRequest.site);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView browser = activity.findViewById(R.id.webview);
        System.out.println("WebView loaded " + browser.getUrl() + ", splash shown: " + activity.findViewById(R.id.simage).isShown());
        // This stands in for the WebView reporting that the page has loaded.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, browser.getUrl());
        System.out.println("page loaded, splash shown: " + activity.findViewById(R.id.simage).isShown());
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(101);
        // Integer division turns the interval from milliseconds into whole minutes.
        System.out.println("job 101: " + job.getService().getClassName() + " every " + job.getIntervalMillis() / 60000 + " min");
        AppTest.runJob(Robolectric.buildService(jservice.class).create().get());
        System.out.println("notifications: " + AppTest.notified(activity));
    }
}
