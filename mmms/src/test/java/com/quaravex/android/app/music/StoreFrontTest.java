package com.quaravex.android.app.music;

import android.app.Activity;

import com.quaravex.android.app.music.activities.MainActivity;

import org.junit.Test;

import stubs.device.Device;

import static org.junit.Assert.assertTrue;

public class StoreFrontTest extends AppTest {

    @Test
    public void returningUserReachesTheStoreFront() throws Exception {
        Activity a = launchLoggedIn();
        System.out.println(Device.screen(a));
        assertTrue(a instanceof MainActivity);
    }
}
