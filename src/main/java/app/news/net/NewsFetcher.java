/*
 * Requests the server's response for a single news entry as seen by a given user. fetchNews builds
 * a UTF-8 form body, sends it with a blocking POST and passes the response stream to readStream.
 * Any failure is logged and null is returned, so callers must check for null and call it off the
 * main thread.
 */
package app.news.net;

import android.content.Context;
import android.util.Log;

import com.garsalia.deirvlonnews.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a news id and the user id (sent under the key id_u) to news.php under the R.string.server
 * base URL.
 */
public class NewsFetcher {

    public static final String TAG = "d";

    /**
     * Joins lines with '\n' after each one. It returns partial text if reading fails and closes
     * the stream in every case.
     */
    public final String readStream(InputStream stream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder response = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response.toString();
    }

    public String fetchNews(final Context context, final String id, final String userId) {
        String response = null;
        // The path is appended directly to the server string resource.
        String url = context.getResources().getString(R.string.server) + "news.php";
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // Both values are form-encoded as UTF-8. A null id or userId throws, and the final
            // catch turns that into a null result.
            String encodedId = URLEncoder.encode(id, "UTF-8");
            String encodedUserId = URLEncoder.encode(userId, "UTF-8");

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "NewsClient/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");
            con.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());

            writer.write("news_id=" + encodedId + "&id_u=" + encodedUserId);
            // Flushing sends the body before getInputStream starts waiting for the reply.
            writer.flush();

            // HTTP error statuses of 400 and above make getInputStream throw IOException, so those
            // give null.
            InputStream in = new BufferedInputStream(con.getInputStream());
            response = readStream(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            // A catch-all, so fetchNews never throws to its caller.
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return response;
    }
}
