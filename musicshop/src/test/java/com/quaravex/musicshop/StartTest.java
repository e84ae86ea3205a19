package com.quaravex.musicshop;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;
import com.quaravex.musicshop.activities.MainActivity;
import com.quaravex.musicshop.activities.NetworkErrorActivity;

import org.junit.Test;

import java.io.File;

import stubs.nitro.NitroServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen's checks before home: server reachable, version check and its update dialog, root check. */
public class StartTest extends AppTest {

    @Test
    public void unreachableServerLeadsToNetworkErrorAndTryAgainStartsOver() {
        server.stop();
        device.launch();
        until("network error screen", () -> device.current() instanceof NetworkErrorActivity);
        shown("The shop cannot be reached. Check your connection.");

        server = new NitroServer(new File("../stubs/musicshop-server/data"));
        server.start(PORT);
        tap(shown("Try again"));
        rendered(MainActivity.class);
    }

    @Test
    public void optionalUpdateCanBePutOff() {
        release().addProperty("versionCode", 1700040000);
        device.launch();
        inDialog("Update available");
        tap(inDialog("Cancel"));
        rendered(MainActivity.class);
        device.back();
        assertNull("home opened once", device.current());
    }

    @Test
    public void forcedUpdateOpensTheLinkAndClosesTheApp() {
        JsonObject release = release();
        release.addProperty("versionCode", 1700040000);
        release.addProperty("minVersionCode", 1700040000);
        release.addProperty("urlType", "link");
        release.addProperty("url", "https://shop.example/update");
        device.launch();
        inDialog("Update required");
        tap(inDialog("OK"));

        assertNull(device.current());
        Intent link = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/update", String.valueOf(link.getData()));
    }

    @Test
    public void downloadedUpdateWithoutTheShopsSignatureIsNotInstalled() {
        release().addProperty("versionCode", 1700040000); // urlType binaryDownload: the shop downloads the APK itself
        device.launch();
        inDialog("Update available");
        tap(inDialog("OK"));
        rendered(MainActivity.class);
        assertFalse("downloaded\n" + device.dialogs(), device.dialogs().contains("Update failed"));
        for (Intent i : device.outside) assertFalse(i.toString(), "android.intent.action.INSTALL_PACKAGE".equals(i.getAction()));
    }

    @Test
    public void updateLinkWithoutApkNameFailsAndTheShopGoesOn() {
        JsonObject release = release();
        release.addProperty("versionCode", 1700040000);
        release.addProperty("url", "{base}/media/app/musicshop-update"); // binaryDownload from a link not ending in ".apk"
        device.launch();
        inDialog("Update available");
        tap(inDialog("OK"));
        tap(inDialog("OK")); // "Update failed": the server has no file there
        rendered(MainActivity.class);
    }

    @Test
    public void rootedDeviceIsRefused() {
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(rootManager);
        device.launch();
        inDialog("Music Shop cannot run on this device");
        tap(inDialog("Close"));
        assertNull(device.current());
    }

    private JsonObject release() {
        return server.state("config").getAsJsonObject("release");
    }
}
