/*
 * Robolectric tests of splashScreen: it shows two slides, and its skip button starts LoginActivity
 * when no one is signed in and MainActivity after signInAsCustomer.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends AppTest {

    @Test
    public void showsTheSlidesAndSkipsToLoginWhenNoOneIsSignedIn() throws Exception {
        splashScreen splash = launch(splashScreen.class);
        assertEquals(2, splash.imageList.size());
        // The screen text carries the slide position, here the first of the two images held in
        // imageList.
        assertTrue(screen(splash), screen(splash).contains("Slide 1 of 2"));

        splash.skipButton.performClick();
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void skipsToTheMainScreenWhenSignedIn() throws Exception {
        signInAsCustomer();
        splashScreen splash = launch(splashScreen.class);
        // Only the sign-in differs from the first test, so the sign-in alone decides which screen
        // the skip opens.
        splash.skipButton.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
