package tmpmmmscode;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.communication.http.HTTP;
import com.quaravex.android.app.music.communication.http.HttpResponse;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;

import stubs.mmms.MmmsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TmpMmmscodeHttpCheckTest {
    @Test
    public void check() throws Exception {
        MmmsServer server = new MmmsServer(new File("../stubs/mmms-server/data"));
        int port = server.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
            String base = "http://127.0.0.1:" + port;
            System.out.println("CH " + java.net.CookieHandler.getDefault());
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(base + "/api/login?msisdn=491701234567&codeType=PASSWORD&code=harbour1&clientType=APP").openConnection();
            System.out.println("H " + c.getResponseCode() + " " + c.getHeaderFields() + " " + c.getClass());
            HttpResponse r = HTTP.getWithStatusCode(app, new URL(base + "/api/requiredClientMajorVersion"), 10000, true);
            System.out.println("version " + r.getStatusCode() + " [" + r.getResponse() + "] " + r.isSessionIdChanged());
            r = HTTP.getWithStatusCode(app, new URL(base + "/api/login?msisdn=491701234567&codeType=PASSWORD&code=harbour1&clientType=APP"), 10000, false);
            System.out.println("login " + r.getStatusCode() + " [" + r.getResponse() + "] " + r.isSessionIdChanged() + " sid=" + p.getString("JSESSIONID", null));
            r = HTTP.getWithStatusCode(app, new URL(base + "/api/wallet/remainingCredits"), 10000, false);
            System.out.println("credits " + r.getStatusCode() + " [" + r.getResponse() + "] " + r.isSessionIdChanged());
            r = HTTP.getWithStatusCode(app, new URL(base + "/api/delivery/prelisten/1001"), 10000, false);
            System.out.println("prelisten " + r.getStatusCode() + " [" + r.getResponse() + "] " + r.isSessionIdChanged());
            r = HTTP.postWithStatusCode(app, new URL(base + "/api/voucher/redeemSubscriptionVoucher/NOPE?clientType=APP"), 10000);
            System.out.println("voucher " + r.getStatusCode() + " [" + r.getResponse() + "] ");
            p.edit().putString("JSESSIONID", "stale").commit();
            r = HTTP.getWithStatusCode(app, new URL(base + "/api/wallet/remainingCredits"), 10000, false);
            System.out.println("stale " + r.getStatusCode() + " [" + r.getResponse() + "] " + r.isSessionIdChanged());
            try {
                r = HTTP.getWithStatusCode(app, new URL(base + "/api/content/album/999999"), 10000, true);
                System.out.println("album " + r.getStatusCode());
            } catch (HttpResponseException e) {
                System.out.println("album threw " + e.getStatusCode());
            }
            System.out.println("UA " + HTTP.getDefaultUserAgentString());
        } finally {
            server.stop();
        }
    }
}
