/*
 * Sends one feedback record to the app server as a form-encoded POST on a background thread. When
 * the server answers with a number, it stores that number as the user id in preferences. The
 * constructor captures all seven fields and the context. doInBackground encodes them, writes the
 * request, reads the reply through StreamReader, and returns "1" when an id is stored or null
 * otherwise.
 */
package app.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.news.net.StreamReader;

import com.garsalia.deirvlonnews.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackTask extends AsyncTask<Void, Void, String> {

    public String prefsFileName = "GarsaliaNews";
    public Context context;
    public String logTag = FeedbackTask.class.getSimpleName();
    public String messageId, userId, second, createdAt, type, phoneId, language;

    /**
     * Argument order is message id, user id, second, createdAt, type, phone id, language.
     * createdAt comes before type here, unlike their order in the posted form.
     */
    public FeedbackTask(String id_m, String id_u, String second, String createdAt, String type, String id_phone, String language, Context context) {
        this.context = context;
        this.messageId = id_m;
        this.userId = id_u;
        this.second = second;
        this.type = type;
        this.createdAt = createdAt;
        this.language = language;
        this.phoneId = id_phone;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(Void... params) {
        StreamReader responseReader = new StreamReader();

        String id_m = this.messageId;
        String id_u = this.userId;
        String second = this.second;
        String createdAt = this.createdAt;
        String type = this.type;
        String id_phone = this.phoneId;
        String language = this.language;

        // The endpoint is the server base from the string resource with "news_feedback.php"
        // appended, so that resource must end with a slash.
        String feedbackUrl = this.context.getResources().getString(R.string.server) + "news_feedback.php";

        String responseFromUrl = null;

        try {
            URL url = new URL(feedbackUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Each value is percent-encoded as UTF-8. A null field makes encode throw, which the
            // generic catch logs, and the response stays null.
            String id_mEncoded = URLEncoder.encode(id_m, "UTF-8");
            String id_uEncoded = URLEncoder.encode(id_u, "UTF-8");
            String secondEncoded = URLEncoder.encode(second, "UTF-8");
            String typeEncoded = URLEncoder.encode(type, "UTF-8");
            String createdAtEncoded = URLEncoder.encode(createdAt, "UTF-8");
            String id_phoneEncoded = URLEncoder.encode(id_phone, "UTF-8");
            String languageEncoded = URLEncoder.encode(language, "UTF-8");

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Garsalia/5.0");
            connection.setRequestProperty("Accept-Language", "UTF-8");
            connection.setDoOutput(true);

            OutputStreamWriter streamWriter = new OutputStreamWriter(connection.getOutputStream());

            // Fields are joined in form order, such as id_m=5&id_u=12&second=... Percent-encoding
            // leaves only ASCII, so the writer's default charset does not alter the body.
            String postData = "id_m=" + id_mEncoded + "&id_u=" + id_uEncoded
                    + "&second=" + secondEncoded + "&type=" + typeEncoded
                    + "&createdAt=" + createdAtEncoded + "&id_phone=" + id_phoneEncoded
                    + "&language=" + languageEncoded;

            streamWriter.write(postData);
            streamWriter.flush();

            // getInputStream sends the request and waits for the reply. An HTTP error status makes
            // it throw IOException, which is logged below.
            InputStream in = new BufferedInputStream(connection.getInputStream());
            responseFromUrl = responseReader.readStream(in);

        } catch (MalformedURLException e) {
            Log.e(StreamReader.TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(StreamReader.TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(StreamReader.TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(StreamReader.TAG, "Exception: " + e.getMessage());
        }
        Log.e(logTag, "Response from url: " + responseFromUrl);

        // Any reply other than null or "failure" is taken as the new user id. Newlines and spaces
        // are stripped before parsing, so "42\n" is stored as 42 under "id_u".
        if (responseFromUrl != null && !responseFromUrl.trim().equals("failure")) {
            int id_u_p = Integer.parseInt(responseFromUrl.replace("\n", "").replace(" ", ""));

            //SharedPreferences
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt("id_u", id_u_p);
            // apply writes the preference asynchronously, but the in-memory value is visible to
            // readers at once.
            editor.apply();

            return "1";
        } else {
            Log.e(logTag, "Couldn't get json from server.");
        }
        return null;
    }
}
