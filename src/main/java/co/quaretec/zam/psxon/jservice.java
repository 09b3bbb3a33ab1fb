/*
 * Runs as the periodic background job that MainActivity schedules. It fetches posts through
 * serverRequest and parses the reply as a JSON array into the static title, des and id arrays. It
 * notifies when the first post's id is greater than the id stored under "value", then stores that
 * id. onStartJob builds the notification before starting the request and returns true, so the job
 * stays running until onPostExecute calls jobFinished. onStopJob cancels the request.
 */
package co.quaretec.zam.psxon;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jservice extends JobService {
    SharedPreferences prefs = null;
    public static String[] title ={""};
    public static String[] des = {""};
    public static int[] id = new int[0];
    private  serverRequest serverRequest ;
    @SuppressLint("StaticFieldLeak")


    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("jobschedule", "2");
    prefs = getSharedPreferences("co.quaretec.psxon", MODE_PRIVATE);
        // This is the last notified post id, read once per run. It defaults to 0, matching
        // MainActivity's first-run seeding.
        final int valueid = prefs.getInt("value", 0);

        final Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_CANCEL_CURRENT drops any earlier
        // pending intent with request code 0 so this one replaces it.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification.Builder builder =
                new Notification.Builder(getApplicationContext());

        // With auto-cancel, a tap also removes the notification.
        builder
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(Color.BLUE, 500, 500)
                .setSound(notificationSound);

        // Create the notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android O and later need a channel. Creating one with an existing id again does not
            // add a duplicate, so every run can call this.
            String channelId = "channel";
            String channelName = "PSXON";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId(channelId);
            notificationManager.createNotificationChannel(channel);
        }

        // onPostExecute runs on the main thread after the request. Every path through it ends by
        // calling jobFinished.
        serverRequest = new serverRequest(){
              protected void onPostExecute(String response){

                  Log.d("jobschedule", "1");
                  // serverRequest returns this exact string when it cannot connect, so there is
                  // nothing to parse.
                  if(response.equals("Unable to connect to internet")){
                      Log.d("jobschedule", "1");
                      jobFinished(params, false);
                  }else {
                      try {

                          // Expects an array of objects with title, description and post_id. A
                          // missing key throws JSONException.
                          JSONArray jsonpost = new JSONArray(response);
                          title = new String[jsonpost.length()];
                          des = new String[jsonpost.length()];
                          id = new int[jsonpost.length()];
                          for(int i = 0 ; i < jsonpost.length();i++){
                              JSONObject post = jsonpost.getJSONObject(i);
                              title[i] =post.getString("title");
                              des[i] = post.getString("description");
                              id[i] = post.getInt("post_id");

                          }

                          Log.d("getserver", title.length > 0 ? title[0] : "no posts");
                      } catch (JSONException e) {
                          e.printStackTrace();
                          // Emptying id after a parse error makes the check below skip the
                          // notification.
                          id = new int[0];
                      }
                      // notify only when there is a newest post, newer than the last one shown
                      if (id.length > 0 && id[0] > valueid) {

                          // Assumes the first post is the newest. If 41 is stored and the first id
                          // is 42, it notifies and stores 42. The next run with 42 first does not
                          // notify.
                          builder.setTicker(title[0]);
                          builder.setContentTitle(title[0])
                                  .setContentText(des[0]);

                          // Fixed notification id 0, so each new notification replaces the
                          // previous one.
                          notificationManager.notify(0, builder.build());
                          prefs.edit().putInt("value", id[0]).apply();
                      }

                      Log.d("getserverid", (id.length > 0 ? id[0] : "none")+"  "+valueid);
                      // false asks for no retry. The periodic schedule still runs the next check.
                      jobFinished(params, false );
                  }
            }
        };

          // Runs asynchronously, so onStartJob returns before the response arrives.
          serverRequest.execute("server");

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Interrupts an in-flight request. Returning false asks that this stopped run not be
        // retried.
        serverRequest.cancel(true);
        return false;
    }
}
