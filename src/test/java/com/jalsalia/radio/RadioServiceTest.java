package com.jalsalia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest extends Harness {

    @Test
    public void playsWelcomeThenLiveAndLaterStartsOnLive() {
        startService();
        browser.play();
        waitFor(this::onLive);
        assertEquals(1, Station.count("/assets/welcome.mp3"));
        assertTrue(browser.getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/aacplus/64k/prog.m3u8"));

        browser.setMediaItem(new MediaItem.Builder().setMediaId("live").build());
        waitFor(this::onLive);
        assertEquals(1, Station.count("/assets/welcome.mp3"));
    }
}
