/*
 * Checks the trial log in two parts: LogSanitizer.sanitize drops secret-named keys however deep
 * they sit, and TrialLog writes one JSON line per event. Each line keeps the metadata as it was
 * when the log was built and carries clocks from the trial start and from the stage start. Export
 * copies the file byte for byte, and writes nothing when the file is absent.
 */
package com.obbetix.xyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import lab.Screen;

@RunWith(RobolectricTestRunner.class)
public class TrialLogTest {
    @Test public void dropsSecretKeysAtEveryDepth() throws Exception {
        JSONObject clean = LogSanitizer.sanitize(new JSONObject("{\"Access-Token\":1,\"session_cookie\":2,\"Authorization\":3,"
                + "\"private_key\":4,\"newPassword\":5,\"tokenizer\":\"secret token\",\"list\":[{\"id_token\":6,\"id\":7},[{\"cookie\":8}]]}"));
        // Only keys are judged: Access-Token, session_cookie, Authorization, private_key,
        // newPassword, id_token and cookie are dropped, while tokenizer and its secret-looking
        // value stay; objects inside arrays and nested arrays are walked too, leaving {} where
        // only cookie was.
        assertEquals("{\"tokenizer\":\"secret token\",\"list\":[{\"id\":7},[{}]]}", clean.toString());
    }

    @Test public void writesSanitizedRowsWithMetadataAndStageClocks() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "passkey-trials.jsonl");
        JSONObject metadata = new JSONObject().put("trialId", "t1");
        TrialLog log = new TrialLog(file, metadata);
        // The test requires that changing this map after construction never reaches the rows, so
        // the first row must still read t1.
        metadata.put("trialId", "changed");
        log.event("start", "trial_started", new JSONObject().put("token", "x"));
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(300));
        log.event("options", "http_started", new JSONObject());
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(200));
        log.event("options", "http_response", new JSONObject());
        List<JSONObject> rows = Screen.rows(file);
        assertEquals("t1", rows.get(0).getString("trialId"));
        assertFalse(rows.get(0).getJSONObject("data").has("token"));
        // A new stage name starts its own clock at zero, even though 300 ms have passed since the
        // trial began.
        assertEquals(0, rows.get(1).getLong("stageElapsedMs"));
        // Robolectric's clock moves only when advanced by hand: 300 + 200 gives 500 ms since the
        // start, while stageElapsedMs counts only the 200 ms since the options stage began.
        assertEquals(500, rows.get(2).getLong("elapsedMs"));
        assertEquals(200, rows.get(2).getLong("stageElapsedMs"));
        assertEquals(500, log.lastEventElapsedMs());
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        TrialLog.export(file, exported);
        assertEquals(new String(Files.readAllBytes(file.toPath())), exported.toString());
        ByteArrayOutputStream none = new ByteArrayOutputStream();
        // A file that does not exist exports as empty output rather than an error.
        TrialLog.export(new File(file.getParent(), "missing.jsonl"), none);
        assertTrue(none.size() == 0);
    }
}
