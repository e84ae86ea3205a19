package com.quaravex.musicshop;

import org.junit.Test;

/**
 * Starts the music shop as a phone does, from its launcher icon through the splash screen to home, and prints the home screen:
 * mvn -q -pl musicshop test -Dtest=StartMusicShop -Dtest.redirect=false -Dsurefire.failIfNoSpecifiedTests=false
 * (surefire leaves Start*.java out of normal test runs).
 */
public class StartMusicShop extends AppTest {

    @Test
    public void start() {
        launch();
        System.out.println("\n" + screen());
    }
}
