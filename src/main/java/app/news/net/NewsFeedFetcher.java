/*
 * Fetches one page of the news feed as raw text. fetchNewsFeed posts the URL-encoded news_id, lng
 * and country form fields to news_feed.php under the R.string.server base, then hands the response
 * stream to readStream. Any exception is logged and turned into a null result. The call blocks on
 * network I/O, so it has to run off the main thread.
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

public class NewsFeedFetcher {

    public static final String TAG = "c";

    /**
     * Reads line by line and adds '\n' after each line, so CRLF becomes LF and the result always
     * ends in a newline unless it is empty. An IOException while reading returns the text read so
     * far. The stream is closed in every case.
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

    public String fetchNewsFeed(final String newsId, final String lang, final String country, Context context) {
        String response = null;

        // The path is appended directly to the server string resource.
        String url = context.getResources().getString(R.string.server) + "news_feed.php";
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // Encodes as UTF-8 form data, so a space becomes '+'. A null argument throws, the
            // final catch handles it, and the method returns null.
            String encodedNewsId = URLEncoder.encode(newsId, "UTF-8");
            String encodedLang = URLEncoder.encode(lang, "UTF-8");
            String encodedCountry = URLEncoder.encode(country, "UTF-8");

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "NewsClient/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");
            // Allows a request body, which the POST needs.
            con.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());

            writer.write("news_id=" + encodedNewsId + "&lng=" + encodedLang + "&country=" + encodedCountry);
            // Flushing pushes the form body into the connection before getInputStream sends the
            // request and waits for the reply.
            writer.flush();

            // HttpURLConnection throws IOException here for error statuses of 400 and above, so
            // those responses come back as null.
            InputStream in = new BufferedInputStream(con.getInputStream());
            response = readStream(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return response;
    }
}
