/*
 * Appends one sanitized JSON line per trial event to a file in app storage and copies that file to
 * a stream on export. Each instance keeps its own copy of the trial metadata and a stage clock.
 * event merges the metadata, the timing values and the caller's data, runs the row through
 * LogSanitizer, then appends it and syncs it to storage. One static lock orders appends and
 * exports on the file across all instances.
 */
package com.obbetix.xyz;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/** Sanitized JSON Lines trial log, synced to disk after every event. */
final class TrialLog {
    /**
     * Static so that every instance and the static export contend on the same lock for the one
     * shared file.
     */
    private static final Object FILE_LOCK = new Object();

    private final JSONObject metadata;
    private final File file;
    /**
     * elapsedRealtime is monotonic, so elapsed values ignore wall-clock changes; the timestamp
     * field uses Instant separately.
     */
    private final long started = SystemClock.elapsedRealtime();
    private long stageStarted = started;
    private String lastStage = "start";
    private long lastEventElapsedMs;
    private long lastEventStageElapsedMs;

    TrialLog(Context context, JSONObject metadata) throws JSONException {
        this(logFile(context), metadata);
    }

    TrialLog(File file, JSONObject metadata) throws JSONException {
        this.file = file;
        // Round-tripping through a string gives a separate object, so later changes to the
        // caller's metadata don't alter logged rows.
        this.metadata = new JSONObject(metadata.toString());
    }

    synchronized void event(String stage, String event, JSONObject values) throws IOException, JSONException {
        long now = SystemClock.elapsedRealtime();
        // A new stage restarts the stage clock before timing is computed. With events "a" at 100
        // ms, "b" at 250 ms and "b" at 400 ms, stageElapsedMs is 0, 0 and 150, and elapsedMs is
        // 100, 250 and 400.
        if (!stage.equals(lastStage)) {
            lastStage = stage;
            stageStarted = now;
        }
        lastEventElapsedMs = now - started;
        lastEventStageElapsedMs = now - stageStarted;
        // The metadata is copied again for each row so these puts never touch the stored copy;
        // they overwrite any metadata keys with the same names.
        JSONObject row = new JSONObject(metadata.toString())
                .put("schemaVersion", 1)
                .put("timestamp", Instant.now().toString())
                .put("stage", stage)
                .put("event", event)
                .put("elapsedMs", now - started)
                .put("stageElapsedMs", now - stageStarted)
                .put("data", values);
        byte[] line = (LogSanitizer.sanitize(row) + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (FILE_LOCK) {
            // Opened in append mode, and sync flushes the row to storage before returning, so a
            // crash after this call keeps the line.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line);
                output.getFD().sync();
            }
        }
    }

    static File logFile(Context context) {
        return new File(context.getFilesDir(), "passkey-trials.jsonl");
    }

    /** Milliseconds elapsed in the current stage. */
    synchronized long stageElapsedMs() {
        // Measured to the current moment, unlike lastEventStageElapsedMs, which stops at the
        // latest event.
        return SystemClock.elapsedRealtime() - stageStarted;
    }

    /** Elapsed time from trial start to the latest logged event. */
    synchronized long lastEventElapsedMs() {
        return lastEventElapsedMs;
    }

    /** Elapsed time from the start of its stage to the latest logged event. */
    synchronized long lastEventStageElapsedMs() {
        return lastEventStageElapsedMs;
    }

    static void export(Context context, OutputStream output) throws IOException {
        export(logFile(context), output);
    }

    /** Copies the log to the stream in chunks; writes nothing if no log exists. */
    static void export(File file, OutputStream output) throws IOException {
        // Holding the lock for the whole copy keeps an event from appending partway through. The
        // stream is flushed but not closed, so the caller still owns it.
        synchronized (FILE_LOCK) {
            if (!file.exists()) return;
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer))
                    output.write(buffer, 0, read);
            }
            output.flush();
        }
    }
}
