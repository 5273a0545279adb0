/*
 * Stand-in for the phone itself as the tests and the start set it up: registers the contacts,
 * SMS and media provider stand-ins with Robolectric, and gives the phone a connected mobile
 * network whose info carries an APN name, as a phone's mobile network does (Robolectric's default
 * network has none).
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Device {

    private Device() {
    }

    public static void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setExtraInfo("ctnet");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
    }

    /** The carrier delivers a message into the inbox. */
    public static void deliverSms(String from, String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", from);
        sms.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://sms/inbox"), sms);
    }
}
