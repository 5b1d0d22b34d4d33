package lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Device;
import standin.RpServer;

/** Drives the app's screens under Robolectric: the device part, the RP stand-in, clicks and waits. */
public final class Screen {
    private Screen() {}

    /** Prepares the device, clears the app's process-wide state and starts the RP stand-in. */
    public static RpServer device() throws Exception {
        newProcess();
        return RpServer.start(Device.appOrigin());
    }

    /** The app's process-wide state as a new process has it, on the prepared device. */
    public static void newProcess() throws Exception {
        Device.prepare(RuntimeEnvironment.getApplication());
        // Static fields outlive a single test in the same JVM, so a session or signal state left
        // by an earlier test would leak into the next one; each is reset by class name through
        // reflection.
        setStatic("com.obbetix.xyz.MainActivity", "session", null);
        setStatic("com.obbetix.signallab.SignalController", "latest", null);
        setStatic("com.obbetix.signallab.SignalController", "restored", false);
    }

    /** Runs the main looper until the condition holds, as background work posts back to it. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms with a 20 second wall-clock limit. Each pass idles the main looper, so
        // callbacks posted from background threads run before the condition is checked again.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for the screen");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after the condition holds runs any work that the last callback posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only fields declared on the owner's exact class are found, not inherited ones. A missing
     * name fails the test, and a wrong type T fails with a ClassCastException where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    private static void setStatic(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Idling after the click runs the work the click posted, so callers see its first effects
     * straight away.
     */
    public static void click(Activity activity, String label) {
        Button button = find(activity.getWindow().getDecorView(), label);
        if (button == null) fail("No button " + label);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View view, String label) {
        // Depth-first search: the first Button whose text matches exactly wins, so among duplicate
        // labels the earliest in tree order is clicked.
        if (view instanceof Button button && label.contentEquals(button.getText())) return button;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                Button found = find(group.getChildAt(index), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Answers the screen's "save as" document picker and returns what the screen writes there. */
    public static ByteArrayOutputStream exportTo(Activity activity) {
        // Expects that the screen has just launched a create-document intent. A made-up content
        // URI is wired to an in-memory stream and returned as the user's choice, so the export
        // lands in the stream that is returned.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri destination = Uri.parse("content://documents/export.jsonl");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, document);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
        return document;
    }

    /** The JSON lines of an app log file. */
    public static List<JSONObject> rows(File file) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // Every line must be a whole JSON object; an empty line makes new JSONObject throw.
        for (String line : Files.readAllLines(file.toPath())) rows.add(new JSONObject(line));
        return rows;
    }

    public static List<String> events(File file) throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject row : rows(file)) events.add(row.getString("event"));
        return events;
    }
}
