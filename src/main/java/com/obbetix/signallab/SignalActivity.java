/*
 * Builds a single-screen test console in code that loads fixture data, composes a credential
 * Signal request, sends it through SignalController, and records operator observations in
 * SignalLog. Every text input lives in the fields map under a string key, and value() reads from
 * it. currentPayload, currentOrigin and requestPreview turn the current widget state into the JSON
 * that is previewed, confirmed and then sent. While SignalController reports a pending callback,
 * refresh disables every editable input; refresh runs as an observer registered from onStart until
 * onStop. The draft and any imported fixture are saved to the "signal-lab" preferences in onStop
 * and read back in onCreate.
 */
package com.obbetix.signallab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignalActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell an import pick
     * from an export pick.
     */
    private static final int IMPORT = 51, EXPORT = 52;
    private static final int INK = Color.rgb(27, 39, 66),
            MUTED = Color.rgb(96, 108, 133), BLUE = Color.rgb(49, 91, 202),
            BG = Color.rgb(245, 247, 252);
    /**
     * Indexed by the position of the Signal type picker, so this order must stay the same as its
     * labels: 0 unknown credential, 1 all accepted, 2 current user details.
     */
    private static final String[] TYPES = {"unknown", "all_accepted", "user_details"};
    /**
     * Serves both as the outcome picker's labels and as the logged values, so the selected
     * position maps straight to the recorded string.
     */
    private static final String[] OUTCOMES = {"not_observed", "unchanged", "hidden",
            "deleted", "metadata_changed", "restored", "other"};

    /**
     * Keyed by the names passed to field(); value(), loadFixture and the draft code look fields up
     * by these keys, and an unknown key yields null and then a NullPointerException. Insertion
     * order is build order, so drafts are written in screen order.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Holds every editable field, spinner and the checkbox, so refresh can disable all of them
     * while a callback is pending.
     */
    private final List<View> inputs = new ArrayList<>();
    /**
     * Kept as one instance so the same reference is passed to listen and to unlisten.
     */
    private final Runnable observer = this::refresh;
    private SharedPreferences preferences;
    private JSONObject fixture, identity;
    /**
     * Read once at creation; it decides whether the explicit-origin choice exists at all and
     * whether a saved explicit mode may be restored.
     */
    private boolean explicitAllowed;
    private LinearLayout pasteSection, unknownFields, userFields, listFields, nameFields, originFields;
    private TextView fixtureInfo, status, preview, identityView, dispatchStatus;
    private EditText paste;
    private Spinner type, originMode, outcome;
    private CheckBox emptyList;
    private Button importButton, pasteApply, send;

    /**
     * The order matters here: buildUi must run before restoreDraft, which writes into the fields
     * and spinners, and the identity is loaded only after identityView exists. If the identity
     * fails to load it stays null, and refresh then keeps the send button disabled.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences("signal-lab", MODE_PRIVATE);
        explicitAllowed = checkSelfPermission("android.permission.CREDENTIAL_MANAGER_SET_ORIGIN")
                == PackageManager.PERMISSION_GRANTED;
        SignalController.restore(this);
        buildUi(); restoreDraft();
        try { identity = SignalLog.identity(this); identityView.setText(identity.toString(2)); }
        catch (Exception e) { identityView.setText("Identity unavailable: " + e.getClass().getSimpleName()); }
        refresh();
    }

    /**
     * Refreshes on every start, because status changes that happen while the observer is
     * unregistered would otherwise not show.
     */
    @Override protected void onStart() {
        super.onStart();
        SignalController.listen(observer);
        refresh();
    }

    /**
     * Saves the draft on every stop, so edits survive the process being killed while the app is in
     * the background.
     */
    @Override protected void onStop() {
        saveDraft();
        SignalController.unlisten(observer);
        super.onStop();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout content = column();
        content.setPadding(dp(20), dp(18), dp(20), dp(30));
        scroll.addView(content);
        // Pad the scroll view by the system bar insets so content is not drawn beneath them.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(scroll);
        // Asks for an inset pass right away, so the listener pads the view before the first
        // layout.
        scroll.requestApplyInsets();
        add(content, label("PASSKEY · SIGNAL LAB", 12, BLUE, true));
        add(content, label("Test provider signals", 27, INK, true));
        // The caller label depends only on the running package name, so the same code installed
        // under any other package calls itself the probe caller.
        add(content, label(getPackageName().equals("com.obbetix.xyz")
                ? "Control caller · original Passkey Test app identity"
                : "Probe caller · separate package and signing identity", 14, BLUE, true));
        add(content, label("Import public test data from your RP's browser lab. This app sends native Signal requests; it does not need a server session.", 14, MUTED, false));
        status = label("Ready. Import a fixture or enter your lab identifiers.", 14, INK, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(content, status);

        LinearLayout data = card(content, "1 · Load test data");
        add(data, fixtureInfo = label("Manual input · no server snapshot imported", 12, MUTED, false));
        // Opens the document picker for any MIME type; the chosen file comes back through
        // onActivityResult under IMPORT.
        importButton = button(data, "Import fixture JSON", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT));
        button(data, "Paste fixture JSON", () -> pasteSection.setVisibility(pasteSection.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        pasteSection = column(); pasteSection.setVisibility(View.GONE);
        paste = plainInput("Paste exported fixture JSON", 5, SignalProtocol.MAX_IMPORT_BYTES); add(pasteSection, paste);
        pasteApply = button(pasteSection, "Load pasted fixture", () -> loadFixture(paste.getText().toString()));
        add(data, pasteSection);
        // Drops the fixture but leaves the field values as they are; saving the draft removes the
        // stored fixture, so it does not come back after a restart.
        button(data, "Use manual input", () -> { if (SignalController.busy()) { show("Wait for the pending callback before changing fixtures."); return; } fixture = null; fixtureInfo.setText("Manual input · no server snapshot imported"); saveDraft(); });

        LinearLayout composer = card(content, "2 · Compose request");
        field(composer, "rpId", "Target RP ID", "demo-rp.example", 1, 253);
        type = picker(composer, "Signal type", new String[]{"Unknown credential", "All accepted credentials", "Current user details"}); inputs.add(type);
        add(composer, unknownFields = column());
        field(unknownFields, "credentialId", "Credential ID · Base64URL", "Select one ID from your fixture", 2, 1400);
        add(composer, userFields = column());
        field(userFields, "userId", "User handle · original Base64URL", "Not the username; do not encode it again", 2, 100);
        add(composer, listFields = column());
        field(listFields, "accepted", "Complete accepted IDs · JSON array", "[\"credential-id\"]", 4, SignalProtocol.MAX_IMPORT_BYTES);
        emptyList = new CheckBox(this); emptyList.setText("I intend to send [] for this test account"); inputs.add(emptyList); add(listFields, emptyList);
        add(listFields, label("IDs omitted from the list may be hidden or removed. Only existing hidden credentials can potentially be restored.", 12, MUTED, false));
        add(composer, nameFields = column());
        field(nameFields, "name", "Name", "Test account name", 1, 256);
        field(nameFields, "displayName", "Display name", "Visible test marker", 1, 256);
        // Without the permission only one entry exists, so position 1 can never be selected and
        // currentOrigin always returns null.
        originMode = picker(composer, "Calling origin", explicitAllowed
                ? new String[]{"Native app · origin=null", "Explicit origin · delegation test"}
                : new String[]{"Native app · origin=null"});
        inputs.add(originMode); add(composer, originFields = column());
        field(originFields, "origin", "Claimed origin", "https://demo-rp.example", 1, 512);
        add(composer, label(explicitAllowed
                ? "Declaring the origin permission does not make this caller trusted by the provider. Record its Trust / allowlist state below."
                : "This control app does not declare the origin-setting permission. Use Signal Probe for explicit-origin tests.", 12, MUTED, false));
        // One listener serves both spinners; any new selection recomputes which groups are visible
        // and clears a preview that may be stale.
        AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateVisibility(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        type.setOnItemSelectedListener(selected); originMode.setOnItemSelectedListener(selected);

        LinearLayout conditions = card(content, "3 · Record test conditions");
        field(conditions, "provider", "Target provider · operator reported", "Provider name", 1, 120);
        field(conditions, "providerVersion", "Provider version · operator reported", "Version", 1, 120);
        field(conditions, "trust", "Enabled providers / Trust state", "e.g. only target enabled; Probe not trusted", 2, 1000);
        field(conditions, "before", "Before-send observation / setup trial", "Credential visible; login works; setup trial ID…", 3, 2000);
        add(conditions, label("Signal has no provider-selection dialog. For attribution, isolate the target provider or record all enabled providers. This label is not proof of delivery.", 12, MUTED, false));

        LinearLayout review = card(content, "4 · Review and send");
        preview = label("Preview shows the actual payload and origin. No request is sent automatically.", 12, MUTED, false);
        // Validation errors thrown while the preview is built are caught by the button wrapper and
        // shown in the status labels.
        add(review, preview); button(review, "Preview request", () -> preview.setText(requestPreview().toString(2)));
        send = button(review, "Review and send Signal", this::reviewAndSend);
        dispatchStatus = label("No Signal sent in this session.", 14, INK, true);
        dispatchStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(review, dispatchStatus);
        add(review, label("A successful API callback does not confirm that a provider received or applied the signal. The server credential remains unchanged.", 12, MUTED, false));

        LinearLayout observe = card(content, "5 · Observe separately");
        outcome = picker(observe, "Provider effect · operator reported", OUTCOMES);
        field(observe, "after", "Evidence / after-login trial ID", "Record what the provider UI and a legitimate client show", 3, 2000);
        button(observe, "Record observation for last Signal", this::recordObservation);
        // The host comes from SignalProtocol.rpId applied to the current rpId text, and any
        // exception it throws is reported through the button wrapper.
        button(observe, "Open target RP browser lab", () -> { String host = SignalProtocol.rpId(value("rpId")); startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/lab"))); });
        // Falls back to the general settings screen when no activity handles the credential
        // provider settings action.
        button(observe, "Credential provider settings", () -> { Intent intent = new Intent("android.settings.CREDENTIAL_PROVIDER"); startActivity(intent.resolveActivity(getPackageManager()) == null ? new Intent(Settings.ACTION_SETTINGS) : intent); });
        // Colons in the ISO instant are replaced with hyphens in the suggested file name; the
        // written file arrives in onActivityResult under EXPORT.
        button(observe, "Export Signal log (.jsonl)", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/x-ndjson").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "signal-trials-" + Instant.now().toString().replace(':', '-') + ".jsonl"), EXPORT));

        LinearLayout identityCard = card(content, "Actual caller · read only");
        identityView = label("Loading identity…", 11, MUTED, false); add(identityCard, identityView);
        // Runs once every group exists, so the initial visibility matches the spinners' default
        // positions.
        updateVisibility();
    }

    /**
     * Returns early until both spinners exist. Position 0 shows only the credential ID; 1 shows
     * the user handle and the accepted list; 2 shows the user handle plus the name fields. The
     * user handle group is therefore visible for both 1 and 2.
     */
    private void updateVisibility() {
        if (type == null || originMode == null) return;
        int selected = type.getSelectedItemPosition();
        unknownFields.setVisibility(selected == 0 ? View.VISIBLE : View.GONE);
        userFields.setVisibility(selected == 0 ? View.GONE : View.VISIBLE);
        listFields.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
        nameFields.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
        originFields.setVisibility(originMode.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
        if (preview != null) preview.setText("Preview the current request before sending.");
    }

    /**
     * Passes every field value and the empty-list checkbox whatever type is selected, together
     * with the type name taken from TYPES.
     */
    private JSONObject currentPayload() throws Exception {
        return SignalProtocol.payload(TYPES[type.getSelectedItemPosition()], value("rpId"), value("userId"),
                value("credentialId"), value("accepted"), value("name"), value("displayName"),
                emptyList.isChecked());
    }

    /**
     * Null stands for a native caller; only the explicit mode sends the origin text through
     * SignalProtocol.origin.
     */
    private String currentOrigin() {
        return originMode.getSelectedItemPosition() == 1 ? SignalProtocol.origin(value("origin")) : null;
    }

    /**
     * JSONObject.NULL is used because org.json's put with a null value removes the key. This way
     * "origin" is always present, and reviewAndSend turns it back into a Java null with isNull.
     */
    private JSONObject requestPreview() throws Exception {
        String origin = currentOrigin();
        return new JSONObject().put("signalType", TYPES[type.getSelectedItemPosition()])
                .put("origin", origin == null ? JSONObject.NULL : origin)
                .put("payload", currentPayload());
    }

    /**
     * The precondition failures throw, and the button wrapper shows them. The request is built
     * once, and that same object is shown in the preview, in the dialog and passed to start, so
     * the confirmed JSON is exactly what is sent. The condition fields are validated and captured
     * at review time, not when the user taps Send.
     */
    private void reviewAndSend() throws Exception {
        if (Build.VERSION.SDK_INT < 35) throw new IllegalStateException("Signal requires Android 15 / API 35 or newer.");
        if (identity == null) throw new IllegalStateException("Cannot record the actual caller identity.");
        if (SignalController.busy()) throw new IllegalStateException("A callback is still pending.");
        JSONObject request = requestPreview();
        JSONObject trialInfo = new JSONObject()
                .put("fixtureId", fixture == null ? "manual" : fixture.getString("fixtureId"))
                .put("parameterSource", fixture == null ? "manual_test_payload" : "imported_fixture_with_editable_payload")
                .put("providerLabel", SignalProtocol.text(value("provider"), 120, "Provider label", true))
                .put("providerVersion", SignalProtocol.text(value("providerVersion"), 120, "Provider version", true))
                .put("providerAttribution", "operator_reported")
                .put("trustAndEnabledProviders", SignalProtocol.text(value("trust"), 1000, "Trust notes", true))
                .put("beforeObservation", SignalProtocol.text(value("before"), 2000, "Before observation", true));
        // Parsing the fixture string again gives the trial its own snapshot object. The hash is
        // taken over that same serialized string.
        if (fixture != null) trialInfo.put("fixtureSnapshot", new JSONObject(fixture.toString()))
                .put("fixtureSha256", sha256(fixture.toString()));
        preview.setText(request.toString(2));
        new AlertDialog.Builder(this).setTitle("Send this test signal?")
                .setMessage("Caller: " + getPackageName() + "\n\n" + request.toString(2)
                        + "\n\nThis may hide/remove test passkeys or update their display names. API success is not evidence of provider execution.")
                .setNegativeButton("Back", null)
                .setPositiveButton("Send once", (d, w) -> {
                    try {
                        saveDraft(); SignalController.start(this, request.getString("signalType"),
                                request.isNull("origin") ? null : request.getString("origin"),
                                request.getJSONObject("payload"), trialInfo); refresh();
                    } catch (Exception e) { showError(e); }
                }).show();
    }

    /**
     * Attaches the observation to whatever trial SignalController reports as latest, and records
     * whether its API callback was still pending.
     */
    private void recordObservation() throws Exception {
        SignalController.Trial trial = SignalController.latest();
        if (trial == null) throw new IllegalStateException("Send a Signal before attaching an after-observation.");
        // Defaults to an empty object when nothing is stored under lastTrialTarget.
        JSONObject target = new JSONObject(preferences.getString("lastTrialTarget", "{}"));
        new SignalLog(this).append(trial.id, "provider_observation", new JSONObject()
                .put("source", "operator_reported")
                .put("targetAtSend", target)
                .put("outcome", OUTCOMES[outcome.getSelectedItemPosition()])
                .put("notes", SignalProtocol.text(value("after"), 2000, "Observation notes", true))
                .put("apiCallbackPending", trial.pending));
        show("Observation saved for " + trial.id + ". It is recorded as operator evidence, separately from the API callback.");
    }

    /**
     * The busy check and SignalProtocol.fixture both run before any state changes, so a rejected
     * fixture leaves the current fields and fixture untouched.
     */
    private void loadFixture(String json) throws Exception {
        if (SignalController.busy()) throw new IllegalStateException("Wait for the pending callback before replacing the fixture.");
        JSONObject loaded = SignalProtocol.fixture(json);
        // Log the imported snapshot; the display fields below remain editable.
        new SignalLog(this).append(UUID.randomUUID().toString(), "fixture_imported", new JSONObject()
                .put("fixtureId", loaded.getString("fixtureId")).put("fixtureSnapshot", loaded).put("signalSent", false));
        fixture = loaded;
        fields.get("rpId").setText(loaded.getString("rpId"));
        fields.get("userId").setText(loaded.getString("userId"));
        fields.get("name").setText(loaded.getString("name"));
        fields.get("displayName").setText(loaded.getString("displayName"));
        JSONArray accepted = loaded.getJSONArray("allAcceptedCredentialIds");
        fields.get("accepted").setText(accepted.toString(2));
        // Uses the fixture's own credentialId if present; otherwise the first accepted ID, for
        // example ["a","b"] gives "a"; an empty list gives "".
        fields.get("credentialId").setText(loaded.optString("credentialId", accepted.length() == 0 ? "" : accepted.getString(0)));
        fields.get("origin").setText("https://" + loaded.getString("rpId"));
        // Notes and the outcome from an earlier fixture are cleared, and the [] intent is
        // unchecked, so none of them carry over to the new data.
        fields.get("before").setText(""); fields.get("after").setText("");
        outcome.setSelection(0); emptyList.setChecked(false);
        fixtureInfo.setText("Fixture " + loaded.getString("fixtureId") + "\n" + loaded.getString("generatedAt")
                + " · " + accepted.length() + " accepted ID(s). Editable fields do not modify the imported snapshot.");
        paste.setText(""); pasteSection.setVisibility(View.GONE);
        preview.setText("Fixture loaded. Review the target and select a Signal type.");
        saveDraft(); show("Fixture loaded. No signal was sent.");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled pick, or a result with no URI, is silently ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (code == IMPORT) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IllegalArgumentException("Cannot open the chosen file.");
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                    // The limit is checked before each write: a 262144-byte file loads, while any
                    // read that would push the total past 262144 bytes aborts the import.
                    while ((read = in.read(buffer)) != -1) { if (out.size() + read > SignalProtocol.MAX_IMPORT_BYTES) throw new IllegalArgumentException("Fixture exceeds 256 KiB."); out.write(buffer, 0, read); }
                    // Decoded as UTF-8; errors from loadFixture reach the outer catch and are
                    // shown in the status.
                    loadFixture(out.toString(StandardCharsets.UTF_8.name()));
                }
            } else if (code == EXPORT) {
                // Opened in "w" mode, so the chosen document is overwritten rather than appended
                // to.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                    if (out == null) throw new IllegalArgumentException("Cannot write the selected export.");
                    SignalLog.export(this, out);
                }
                show("Log exported. The original append-only log is retained in app storage.");
            }
        } catch (Exception e) { showError(e); }
    }

    /**
     * Stores the text of every field, including the notes, plus both spinner positions; the
     * empty-list checkbox is deliberately not stored. apply writes asynchronously.
     */
    private void saveDraft() {
        if (preferences == null) return;
        try {
            JSONObject draft = new JSONObject();
            for (Map.Entry<String, EditText> entry : fields.entrySet()) draft.put(entry.getKey(), entry.getValue().getText().toString());
            draft.put("type", type.getSelectedItemPosition()).put("originMode", originMode.getSelectedItemPosition());
            SharedPreferences.Editor editor = preferences.edit().putString("draft", draft.toString());
            // Removing the key when no fixture is loaded keeps restoreDraft from reviving a
            // fixture the user dropped.
            if (fixture == null) editor.remove("fixture"); else editor.putString("fixture", fixture.toString());
            editor.apply();
        } catch (Exception e) { show("Draft could not be saved; exported logs are unaffected."); }
    }

    /**
     * The stored fixture is validated again through SignalProtocol.fixture. Any exception skips
     * the remaining restore steps, but updateVisibility still runs after the catch.
     */
    private void restoreDraft() {
        try {
            String savedFixture = preferences.getString("fixture", "");
            if (!savedFixture.isEmpty()) {
                fixture = SignalProtocol.fixture(savedFixture);
                fixtureInfo.setText("Fixture " + fixture.getString("fixtureId") + "\nOriginal snapshot retained; fields below may be edited.");
            }
            JSONObject draft = new JSONObject(preferences.getString("draft", "{}"));
            for (Map.Entry<String, EditText> entry : fields.entrySet()) if (draft.has(entry.getKey())) entry.getValue().setText(draft.getString(entry.getKey()));
            // Empty fields are refilled with demo defaults, so a first launch shows a complete
            // example request.
            if (value("rpId").isEmpty()) fields.get("rpId").setText("demo-rp.example");
            if (value("accepted").isEmpty()) fields.get("accepted").setText("[]");
            if (value("origin").isEmpty()) fields.get("origin").setText("https://demo-rp.example");
            // The saved position is clamped to the three types, so a stored 5 becomes 2 and -1
            // becomes 0.
            type.setSelection(Math.max(0, Math.min(2, draft.optInt("type", 0))));
            // Explicit mode is restored only when the permission is held and the saved value is
            // exactly 1; every other case falls back to native.
            originMode.setSelection(explicitAllowed ? draft.optInt("originMode", 0) == 1 ? 1 : 0 : 0);
            emptyList.setChecked(false); // A fresh process never restores an accidental [] intent.
        } catch (Exception e) { show("Saved draft could not be loaded. Import the fixture again."); }
        updateVisibility();
    }

    /**
     * Returns when the activity is going away or before buildUi has created the send button,
     * because the observer may fire at either time.
     */
    private void refresh() {
        if (isFinishing() || isDestroyed() || send == null) return;
        boolean busy = SignalController.busy();
        for (View view : inputs) view.setEnabled(!busy);
        importButton.setEnabled(!busy); pasteApply.setEnabled(!busy);
        // Sending needs all three: no pending callback, API 35 or newer, and a recorded caller
        // identity.
        send.setEnabled(!busy && Build.VERSION.SDK_INT >= 35 && identity != null);
        SignalController.Trial trial = SignalController.latest();
        // On older releases the API-level notice always replaces the trial status.
        if (Build.VERSION.SDK_INT < 35) show("Signal sending requires Android 15 / API 35 or newer. Import and export remain available.");
        else if (trial != null) show("Trial " + trial.id + "\n" + trial.status);
    }

    private String value(String key) { return fields.get(key).getText().toString(); }
    /**
     * Writes to both status labels, so messages are visible at the top and next to the send
     * controls.
     */
    private void show(String message) { status.setText(message); if (dispatchStatus != null) dispatchStatus.setText(message); }
    private void showError(Exception e) { show(e.getClass().getSimpleName() + ": " + e.getMessage()); }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; masking with 0xff
     * makes each byte format as two digits, for example 0x0a as "0a".
     */
    private static String sha256(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(); for (byte b : hash) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return builder.toString();
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * The card adds itself to the parent and gets its bold title before it is returned, so callers
     * only append content.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = column(); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.WHITE); background.setCornerRadius(dp(14));
        card.setBackground(background); add(parent, card); add(card, label(title, 19, INK, true)); return card;
    }
    private TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTextIsSelectable(true);
        if (bold) view.setTypeface(null, Typeface.BOLD); return view;
    }
    private EditText plainInput(String hint, int lines, int maxLength) {
        EditText input = new EditText(this); input.setHint(hint); input.setTextSize(14); input.setTextColor(INK); input.setHintTextColor(MUTED);
        // Framework state saving is off, so drafts come only from the stored preferences; autofill
        // is also disabled.
        input.setSaveEnabled(false); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (lines == 1 ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        // Single-line inputs stay on one line; multi-line inputs grow to at least six lines or to
        // their minimum, whichever is larger.
        input.setMinLines(lines); input.setMaxLines(Math.max(lines, 6)); input.setSingleLine(lines == 1);
        // TextView applies input filters to text set from code too, so fixture values longer than
        // the limit are cut to the maximum length.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)}); return input;
    }
    /**
     * Registers the input under its key and in inputs. A repeated key would replace the earlier
     * map entry, though both views would stay on screen.
     */
    private void field(LinearLayout parent, String key, String title, String hint, int lines, int max) {
        add(parent, label(title, 13, INK, true)); EditText input = plainInput(hint, lines, max); input.setContentDescription(title); fields.put(key, input); inputs.add(input); add(parent, input);
    }
    private Spinner picker(LinearLayout parent, String title, String[] labels) {
        add(parent, label(title, 13, INK, true)); Spinner spinner = new Spinner(this); spinner.setContentDescription(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); add(parent, spinner); return spinner;
    }
    private Button button(LinearLayout parent, String text, Action action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(BLUE);
        // Exceptions thrown by an Action are shown in the status labels instead of escaping the
        // click handler.
        button.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { showError(e); } }); add(parent, button); return button;
    }
    /**
     * Every child is full width with wrapped height and a 10 dp gap above it.
     */
    private void add(LinearLayout parent, View child) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(10); parent.addView(child, params); }
    /**
     * Converts dp to pixels, rounded; at density 2.0, dp(14) gives 28.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Lets click actions throw checked exceptions, which button() reports.
     */
    @FunctionalInterface private interface Action { void run() throws Exception; }
}
