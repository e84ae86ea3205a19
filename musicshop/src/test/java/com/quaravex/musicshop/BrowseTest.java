package com.quaravex.musicshop;

import android.content.Intent;

import com.quaravex.musicshop.activities.ArtistDetailsActivity;

import org.junit.Test;

import java.util.HashMap;

import stubs.device.Device;

public class BrowseTest extends AppTest {

    @Test
    public void scratch() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", "1001");
        Intent i = new Intent(app, ArtistDetailsActivity.class).putExtra("url", "structureref://artist").putExtra("data", data);
        device.start(i);
        device.settle(5000);
        device.frames(500);
        System.out.println("SCREEN\n" + Device.screen(device.current()));
    }
}
