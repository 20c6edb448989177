/*
 * Reads a whole InputStream into a String using the platform default charset, adding '\n' after
 * each line. It closes the stream afterwards, and if reading fails partway it returns whatever
 * text was collected before the IOException.
 */
package app.news.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader {

    public static final String TAG = "e";

    public final String readStream(InputStream str) {
        BufferedReader r = new BufferedReader(new InputStreamReader(str));
        StringBuilder response = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                response.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                str.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response.toString();
    }

}
