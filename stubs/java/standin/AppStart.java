/*
 * The start: runs the app as Android would start it, under Robolectric (the device here). It
 * prepares the device part, starts the RP server stand-in, launches the manifest's launcher
 * activity, lets it load, prints the on-screen status and saves the screen as
 * target/main-screen.png. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        try (RpServer ignored = RpServer.start(Device.appOrigin())) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();
            TextView title = view(activity, "statusTitle"), detail = view(activity, "statusDetail");
            // On a device the main looper runs by itself, but here Robolectric runs posted work
            // only on idle(). The loop therefore idles it every 20 ms until the title leaves
            // "Loading scenarios" or 30 seconds pass.
            for (long end = System.currentTimeMillis() + 30_000; "Loading scenarios".contentEquals(title.getText())
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Status: " + title.getText() + "\n" + detail.getText());
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream output = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screen saved to target/main-screen.png");
        }
    }

    private static TextView view(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (TextView) field.get(activity);
    }
}
