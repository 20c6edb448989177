/*
 * Stateless static helpers, most of which join strings with + or a StringBuilder. Two others do
 * different work. One logs a throwable and returns a new RemoteException. The other reads a strong
 * binder from a Parcel as an IObjectWrapper and then recycles the Parcel.
 */
package app.util;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

    /**
     * String.valueOf turns null into "null", so sumLength(null, 2) returns 6 and does not throw.
     */
    public static int sumLength(String s1, int i) {
        return String.valueOf(s1).length() + i;
    }

    /**
     * Logs th at warning level and returns a new RemoteException without th as its cause; the
     * caller decides whether to throw it.
     */
    public static RemoteException logRemoteException(String tag, Throwable th) {
        Log.w(tag, th);
        return new RemoteException();
    }

    /**
     * len only sets the initial capacity, and the builder grows if the four strings are longer.
     */
    public static StringBuilder buildFourStrings(int len, String s1, String s2, String s3, String s4) {
        return new StringBuilder(len).append(s1).append(s2).append(s3).append(s4);
    }

    public static StringBuilder newBuilderWith(String start) {
        return new StringBuilder().append(start);
    }

    public static IObjectWrapper readBinderInterface(Parcel parcel) {
        IObjectWrapper iface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        // Recycles the parcel after the read, so the caller must not use it again.
        parcel.recycle();
        return iface;
    }

    /**
     * Example: formatStringInt(8, "id=", 42) returns "id=42".
     */
    public static String formatStringInt(int len, String prefix, int value) {
        return new StringBuilder(len).append(prefix).append(value).toString();
    }

    public static String concatStrings(int len, String a, String b, String c) {
        return new StringBuilder(len).append(a).append(b).append(c).toString();
    }

    public static String appendViewText(RecyclerView recyclerView, StringBuilder sb) {
        // Appends recyclerView.toString() to the caller's builder, so sb is changed as well as
        // returned.
        sb.append(recyclerView);
        return sb.toString();
    }

    public static String concatFragment(String s1, Fragment fragment, String s2) {
        // A null fragment is written as "null" by the concatenation.
        return s1 + fragment + s2;
    }

    public static String concatTwo(String s, String t) {
        return s + t;
    }

    public static String concatThree(String s, String t, String u) {
        return s + t + u;
    }

    public static String appendPositionDescription(XmlPullParser xpp, StringBuilder sb, String prefix) {
        // The parser's position description goes into sb first, then prefix is added after it.
        sb.append(xpp.getPositionDescription());
        sb.append(prefix);
        return sb.toString();
    }
}
