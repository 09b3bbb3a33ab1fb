/*
 * Shows a web page in a WebView with a banner ad and alternates rewarded-video and interstitial
 * ads on a timer. onCreate seeds the "value" preference on first run, schedules the persisted
 * periodic job that jservice handles, and sets up the WebView. It then starts a Timer whose
 * background thread posts the shared static Runnable to a main-thread Handler. The static active
 * flag, set in onStart and cleared in onStop, keeps ads from showing while the activity is not
 * visible. The back key steps through WebView history before closing the activity.
 */
package co.quaretec.zam.psxon;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    SharedPreferences prefs = null;
    private WebView browser;
    AdView madView;
    ImageView simage;
    public  static  Handler handler;
public static  Runnable update;
public static Timer timer ;
/**
 * The first timer tick fires 2500 ms after onCreate.
 */
final long DELAY_MS =  2500;//delay in milliseconds before task is to be executed
/**
 * The repeat period is 90000 × 1 = 90000 ms, so after the first tick one follows every 90 seconds.
 */
final long PERIOD_MS = 90000*1;
    private RewardedVideoAd mRewardedVideoAd;
    private InterstitialAd mInterstitialAd;
    /**
     * Picks which ad the next tick handles. Every tick flips it, so ticks alternate between
     * rewarded and interstitial.
     */
    public static Boolean interestatial =true;
public static  Boolean iscreated =false;
    /**
     * Static, so the Runnable can check it. It is true only between onStart and onStop.
     */
    static public boolean active = false;

    @Override
    protected void onStart() {
        active = true;
        super.onStart();
    }
    @Override
    protected void onStop() {
        active = false;
        super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // Stops the timer's background thread so it no longer posts update once the activity is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
iscreated = true;
        prefs = getSharedPreferences("co.quaretec.psxon", MODE_PRIVATE);

        // On first launch the default true applies, so "value" starts at 0. jservice compares post
        // ids against it, so any positive id triggers the first notification.
        if (prefs.getBoolean("firstrun", true)) {
             // first time task
            prefs.edit().putInt("value", 0).apply();

         // record the fact that the app has been started at least once
            prefs.edit().putBoolean("firstrun", false).apply();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both ad objects start loading here, so one may already be loaded by the first tick 2.5
        // seconds later.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        loadInterstatialVideoAd();
        loadRewardedVideoAd();
        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID");
        madView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        madView.loadAd(adRequest);
        simage = findViewById(R.id.simage);
        // The job runs jservice.
        ComponentName Job = new ComponentName(this,jservice.class);
       JobInfo.Builder info = new JobInfo.Builder(JOB_ID,Job);
       // 15 * 60 * 1000 = 900000 ms, so the job runs about once every 15 minutes.
       info.setPeriodic(15*60*1000);
       info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
       // Keeps the job scheduled across device reboots.
       info.setPersisted(true);
       JobInfo jobinfo = info.build();
        JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Every onCreate schedules again under the same JOB_ID, which replaces the earlier job
        // instead of adding a second one.
        scheduler.schedule(jobinfo);
        Log.d("jobschedule", "1");
        browser = findViewById(R.id.webview);
        browser.setWebViewClient(new MyBrowser());
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        // consume move events so the page can't be scrolled by dragging
        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false for every other action lets taps still reach the page.
                if(event.getAction()== MotionEvent.ACTION_MOVE){

                    return true;
                }return false;
            }
        });
        browser.loadUrl("http://psxon.example/application/");

   handler = new Handler();

   // Runs on the main thread through handler. When interestatial is true it shows the rewarded ad
   // if it is loaded and the activity is visible, then starts loading an interstitial for the next
   // tick. Otherwise it does the reverse.
   update = new Runnable()
    {

        public void run() {
            if (interestatial) {
                if (mRewardedVideoAd.isLoaded()&&active ) {

                    mRewardedVideoAd.show();
                }
                loadInterstatialVideoAd();

                interestatial =false;
            } else {
                if (mInterstitialAd.isLoaded() &&active) {
                    mInterstitialAd.show();

                }
                loadRewardedVideoAd();
                interestatial =true;
            }


        }
    };

timer = new Timer();

        handler.removeCallbacks(update);

        // TimerTask runs on the Timer's own thread, so it only posts update. The handler was
        // created in onCreate, so it delivers update on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                //execute the task
                handler.post(update);
            }
        }, DELAY_MS,PERIOD_MS);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event is acted on, so one press moves back one history step.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (browser.canGoBack()) {
                browser.goBack();
            } else {
                finish();
            }
            // Returning true marks the key as handled, so the default back behaviour does not also
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * A fixed id, so rescheduling always targets the same job.
     */
    private static final int JOB_ID = 101;
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps every link inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageCommitVisible(WebView view, String url) {


                }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides simage once a page finishes loading.
            simage.setVisibility(View.INVISIBLE);
            mInterstitialAd.show();
            super.onPageFinished(view, url);
        }
    }

    /**
     * Called at start-up and after each interstitial tick, so a rewarded ad may be loaded by the
     * next tick.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }
    private void loadInterstatialVideoAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

}
