/*
 * Sends one Credential Manager signal-credential-state request at a time and records each step as
 * evidence through SignalLog. start refuses to run while a trial is pending or after too many
 * recent calls, builds the platform request, commits a pending marker to SharedPreferences and
 * only then dispatches. The callbacks, the dispatch catch and the 60-second timer update the
 * shared Trial and notify listeners through changed. The static latest trial, the listener list
 * and the preference keys are shared state. restore replaces latest unconditionally, so it has to
 * run before start, or a live pending trial would be swapped for a non-pending copy.
 */
package com.obbetix.signallab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.SignalAllAcceptedCredentialIdsRequest;
import androidx.credentials.SignalCredentialStateRequest;
import androidx.credentials.SignalCredentialStateResponse;
import androidx.credentials.SignalCurrentUserDetailsRequest;
import androidx.credentials.SignalUnknownCredentialRequest;
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignalController {
    static final String PREFS = "signal-lab";

    /**
     * Mutable record of one request; complete, the timeout runnable and the abort path change
     * pending and status, and started uses elapsedRealtime so measured waits ignore wall-clock
     * changes.
     */
    static final class Trial {
        final String id;
        boolean pending;
        String status;
        final long started = SystemClock.elapsedRealtime();

        Trial(String id, boolean pending, String status) {
            this.id = id;
            this.pending = pending;
            this.status = status;
        }
    }

    /**
     * Main-looper handler used only to schedule the 60-second timeout check.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Runnables notified after any change to latest; listen ignores a listener that is already
     * registered.
     */
    private static final List<Runnable> LISTENERS = new ArrayList<>();
    /**
     * Most recent trial known to this process, either started here or rebuilt by restore; it stays
     * null until one exists.
     */
    private static Trial latest;
    /**
     * Makes restore run once per process.
     */
    private static boolean restored;

    static Trial latest() {
        return latest;
    }

    /**
     * True only while the latest trial still awaits a callback; start refuses to send while it is.
     */
    static boolean busy() {
        return latest != null && latest.pending;
    }

    static void listen(Runnable listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    static void unlisten(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Iterates over a copy so a listener may call listen or unlisten while being notified without
     * a ConcurrentModificationException.
     */
    private static void changed() {
        for (Runnable listener : new ArrayList<>(LISTENERS)) {
            listener.run();
        }
    }

    static void restore(Context context) {
        if (restored) {
            return;
        }
        restored = true;
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An empty lastTrialId means no trial was ever recorded, so latest stays null.
        String id = preferences.getString("lastTrialId", "");
        if (id.isEmpty()) {
            return;
        }
        String pending = preferences.getString("pendingTrialId", "");
        String status = preferences.getString("lastTrialStatus", "Previous trial loaded. Inspect the exported log.");
        // A leftover pendingTrialId means the process died after start committed the marker but
        // before complete cleared it; the outcome is logged as unknown and the request is never
        // resent.
        if (!pending.isEmpty()) {
            try {
                new SignalLog(app).append(pending, "process_restarted_with_pending_callback",
                        new JSONObject().put("outcome", "unknown"));
                status = "The process ended while a callback was pending. Outcome unknown; no request was replayed.";
            } catch (Exception error) {
                status = "The process ended while a callback was pending. Outcome unknown; no request was replayed."
                        + " Evidence write failed: " + error.getClass().getSimpleName();
            }
            // Removing the marker means a later process start does not log the unknown outcome
            // again; apply is enough here because the restored flag already blocks a repeat in
            // this process.
            preferences.edit().remove("pendingTrialId")
                    .putString("lastTrialStatus", status).apply();
        }
        // A restored trial is never pending, so busy is false after a restart.
        latest = new Trial(id, false, status);
    }

    /**
     * Returns the new trial id, also when dispatch is aborted; busy, rate-limit and unknown-kind
     * failures throw before anything is logged or stored, and so does a request that its platform
     * request type rejects, such as one without rpId.
     */
    static String start(
            Context hostContext,
            String kind,
            String explicitOrigin,
            JSONObject request,
            JSONObject trialMetadata) throws Exception {
        if (busy()) {
            throw new IllegalStateException("A Signal callback is still pending. A second request was not sent.");
        }
        Context context = hostContext.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Timestamps of recent calls are stored as a JSON array of epoch milliseconds, and entries
        // older than 120000 ms are dropped; for example, with now at 1,000,000 only entries at or
        // after 880,000 are kept, and ten kept entries block the eleventh call.
        JSONArray recent = new JSONArray(preferences.getString("recentSignalCalls", "[]"));
        JSONArray retained = new JSONArray();
        for (int index = 0; index < recent.length(); index++) {
            if (recent.getLong(index) >= now - 120_000L) {
                retained.put(recent.getLong(index));
            }
        }
        if (retained.length() >= 10) {
            throw new IllegalStateException("Local limit: 10 Signal calls in 120 seconds. Wait before another trial.");
        }
        // Each kind maps to one request type, which receives the JSON request text and the origin,
        // possibly null.
        SignalCredentialStateRequest platformRequest;
        switch (kind) {
            case "unknown":
                platformRequest = new SignalUnknownCredentialRequest(request.toString(), explicitOrigin);
                break;
            case "user_details":
                platformRequest = new SignalCurrentUserDetailsRequest(request.toString(), explicitOrigin);
                break;
            case "all_accepted":
                platformRequest = new SignalAllAcceptedCredentialIdsRequest(request.toString(), explicitOrigin);
                break;
            default:
                throw new IllegalArgumentException("Unknown Signal type.");
        }

        String trialId = UUID.randomUUID().toString();
        final SignalLog log = new SignalLog(context);
        // The metadata is parsed from its string form into a new object, so the puts below leave
        // the caller's object unchanged; originMode records whether the origin was null.
        log.append(trialId, "signal_send_requested", new JSONObject(trialMetadata.toString())
                .put("signalType", kind)
                .put("payload", request)
                .put("origin", explicitOrigin == null ? JSONObject.NULL : explicitOrigin)
                .put("originMode", explicitOrigin == null ? "native_null" : "explicit")
                .put("providerExecution", "not_observed"));

        // The call counts toward the limit before its outcome is known, but the count is only
        // saved together with the marker below.
        retained.put(now);
        final Trial trial = new Trial(trialId, true,
                "Request sent. Waiting for API callback. Provider effect has not been observed.");
        latest = trial;
        // commit rather than apply, because dispatch must wait until the pending marker is known
        // to be on disk; restore relies on that marker to detect a callback lost to process death.
        boolean markerWritten = preferences.edit()
                .putString("pendingTrialId", trialId)
                .putString("lastTrialId", trialId)
                .putString("lastTrialStatus", trial.status)
                .putString("recentSignalCalls", retained.toString())
                .putString("lastTrialTarget", new JSONObject()
                        .put("signalType", kind)
                        .put("rpId", request.getString("rpId"))
                        .put("fixtureId", trialMetadata.optString("fixtureId", "manual"))
                        .toString())
                .commit();
        if (!markerWritten) {
            // Without a durable pending-trial marker the Signal API is not called.
            trial.pending = false;
            trial.status = "Request was not dispatched: unable to persist the pending-trial marker.";
            log.append(trialId, "client_dispatch_aborted",
                    new JSONObject().put("reason", "pending_marker_write_failed"));
            changed();
            return trialId;
        }
        changed();

        // The timeout only rewrites status; pending stays true, so busy keeps blocking new
        // requests until a callback arrives.
        MAIN.postDelayed(() -> {
            if (trial.pending) {
                trial.status = "No API callback after 60 seconds. Still pending; provider support and effect remain unknown.";
                try {
                    log.append(trialId, "callback_not_observed_yet", new JSONObject()
                            .put("waitMs", SystemClock.elapsedRealtime() - trial.started));
                } catch (Exception error) {
                    trial.status += " Evidence write failed.";
                }
                changed();
            }
        }, 60_000L);

        try {
            // Callbacks arrive on the main executor, so complete and the listeners run on the main
            // thread.
            CredentialManager.create(context).signalCredentialStateAsync(
                    platformRequest,
                    context.getMainExecutor(),
                    new CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException>() {
                        @Override
                        public void onResult(SignalCredentialStateResponse response) {
                            complete(context, trial, log, "api_callback_success",
                                    "API callback succeeded. This does not confirm delivery to a specific provider or any credential change.",
                                    new JSONObject());
                        }

                        @Override
                        public void onError(SignalCredentialStateException error) {
                            // Built before complete so the exception class and a bounded message
                            // reach the log.
                            JSONObject data = new JSONObject();
                            try {
                                data.put("exceptionClass", error.getClass().getName())
                                        .put("message", bounded(error.getMessage()));
                            } catch (JSONException ignored) {
                                // Metadata is diagnostic; it must not prevent clearing pending state.
                            }
                            complete(context, trial, log, "api_callback_error", "API error: "
                                            + error.getClass().getSimpleName() + ". "
                                            + bounded(error.getMessage())
                                            + " Provider effect remains unverified.",
                                    data);
                        }
                    });
        } catch (RuntimeException error) {
            // A synchronous throw from dispatch closes the trial at once; the timer still fires
            // later but does nothing, since pending is already false.
            JSONObject data = new JSONObject().put("exceptionClass", error.getClass().getName())
                    .put("message", bounded(error.getMessage()));
            complete(context, trial, log, "client_dispatch_exception",
                    "Dispatch exception: " + error.getClass().getSimpleName() + ". "
                            + bounded(error.getMessage()),
                    data);
        }
        return trialId;
    }

    /**
     * Null becomes empty, and longer text is cut to its first 2000 characters, so a 5000-character
     * message keeps 2000.
     */
    private static String bounded(String value) {
        return value == null ? "" : value.substring(0, Math.min(value.length(), 2_000));
    }

    /**
     * Logs the outcome, then always clears pending and the marker, even if logging failed; in that
     * case the failure is appended to the status instead of being thrown.
     */
    private static void complete(
            Context context,
            Trial trial,
            SignalLog log,
            String event,
            String status,
            JSONObject data) {
        try {
            data.put("elapsedMs", SystemClock.elapsedRealtime() - trial.started)
                    .put("providerExecution", "not_observed");
            log.append(trial.id, event, data);
        } catch (Exception error) {
            status += " Evidence write failed: " + error.getClass().getSimpleName();
        }
        trial.pending = false;
        trial.status = status;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("pendingTrialId").putString("lastTrialStatus", status).apply();
        changed();
    }
}
