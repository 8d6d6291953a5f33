package com.calvofen.colorvpn;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): launches the app from its launcher activity with the stand-in server
 * running, prints the screen the user sees and saves a screenshot to target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        server.StandInServer.start();
        Activity top = new AppLauncher().launch();
        System.out.println(AppLauncher.describe(top));
        System.out.println("screenshot: " + AppLauncher.screenshot(top, new File("target/screen.png")).getAbsolutePath());
    }
}
