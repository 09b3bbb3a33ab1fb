/*
 * Fetches one path, resolved against site, off the main thread and returns the whole response body
 * as one string, or a fixed message when the connection fails.
 */
package co.quaretec.zam.psxon;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class serverRequest extends AsyncTask<String, Void, String> {
    // the site MainActivity shows, which the paths are resolved against
    public static String site = "http://psxon.example/application/";

    @Override
    protected String doInBackground(String... path) {
        // Only the first argument is used. A relative path replaces nothing in site because site
        // ends in a slash, so "server" becomes site followed by "server".
        try (InputStream in = new URL(new URL(site), path[0]).openStream()) {
            // The delimiter \A matches only at the start of input, so the whole stream is one
            // token; an empty body has no token and gives "".
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } catch (IOException e) {
            return "Unable to connect to internet";
        }
    }
}
