package tmpmmmsres;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.quaravex.android.app.music.services.PurchaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.device.Device;
import stubs.mmms.MmmsServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TmpMmmsresFlowTest {
    @Test
    public void flow() throws Exception {
        MmmsServer server = new MmmsServer(new File("../stubs/mmms-server/data"));
        server.start(18081);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("msisdn", "491701234567").commit();
            Device d = new Device();
            d.bindable(PurchaseService.class);
            Activity a = d.launch();
            System.out.println("FLOW1 " + a + "\n" + Device.screen(a));
            a = d.settle(20000);
            System.out.println("FLOW2 " + a + "\n" + Device.screen(a));
        } finally {
            server.stop();
        }
    }
}
