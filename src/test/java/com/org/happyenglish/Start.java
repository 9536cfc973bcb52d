package com.org.happyenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.org.happyenglish.service.DBManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not part of the test run): launches the manifest's MAIN/LAUNCHER activity in
 * Robolectric, with the lessons and media stand-in running, and writes the screen to
 * target/start.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        new File(DBManager.DB_PATH).mkdirs();
        HttpServer stub = Host.startStub();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + main.getName() + ": " + png);
        } finally {
            stub.stop(0);
        }
    }
}
