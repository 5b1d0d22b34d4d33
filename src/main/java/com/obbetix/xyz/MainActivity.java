/*
 * Runs passkey (WebAuthn) trials against a server API through Android's Credential Manager, and
 * records each stage of every trial to an on-device JSONL log that can be exported. Registration
 * and sign-in follow the same three steps. First, options are fetched on the single-thread network
 * executor. Next, they are handed to Credential Manager on the main thread. Last, the returned
 * credential is posted back to the server for verification. Operation state is shared through
 * fields such as busy, catalogReady, trialStage and requestId; begin/end bracket each operation
 * and fail is the common error exit. The signed-in session lives in static fields, so it survives
 * recreation of the activity until sign-out or process death.
 */
package com.obbetix.xyz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import com.obbetix.signallab.SignalActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Palette for the text, card and button helpers below; statusTitle switches to a separate red
   * only when status is called with the error flag.
   */
  private static final int INK = Color.rgb(27, 39, 66), MUTED = Color.rgb(96, 108, 133), BLUE = Color.rgb(49, 91, 202), BG = Color.rgb(245, 247, 252);
  /**
   * Request code for the save-document picker started in exportLog; onActivityResult ignores
   * results carrying any other code.
   */
  private static final int EXPORT_LOG = 41;

  /**
   * Background worker for catalog, options, verification, session-check and export calls; with one
   * thread, queued tasks run in submission order. onDestroy shuts it down, so later submissions
   * are rejected.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Every button made through button(), plus the Signal lab button; updateEnabled disables all of
   * them while busy.
   */
  private final List<Button> actions = new ArrayList<>();
  /**
   * The scenario spinner, the username field and every field built by input(); updateEnabled also
   * disables these while busy.
   */
  private final List<View> lockedInputs = new ArrayList<>();
  private CredentialManager credentialManager;
  private CancellationSignal cancellation;
  private EditText username, providerLabel, providerVersion, manualRp;
  private Spinner scenarioPicker;
  private TextView scenarioNote;
  private TextView statusTitle, statusDetail, accountName, accountId, trialInfo;
  private Button registerButton, authenticateButton;
  private ProgressBar progress;
  private LinearLayout signedOutCard, signedInCard;
  /**
   * JSON from AppIdentity.read in onCreate; null when reading threw, and a null value blocks
   * trials in both startTrial and updateEnabled.
   */
  private JSONObject identity;
  /**
   * busy is true from begin() until end(); catalogReady is true only after a catalog load
   * succeeded and the spinner was rebuilt.
   */
  private boolean busy, catalogReady;
  private List<Protocol.Scenario> scenarios = new ArrayList<>();
  /**
   * Scenario id to reselect after the next catalog load; set from saved instance state, or from
   * the current selection just before a reload.
   */
  private String restoredScenario = "";
  /**
   * Per-trial values reset by startTrial; requestId holds the server request ID of the latest HTTP
   * response, or of the ApiException handled in fail.
   */
  private String trialId = "", trialRp = "", trialProvider = "", trialStage = "", requestId = "";
  private TrialLog trialLog;
  /**
   * trialStarted is an elapsedRealtime timestamp; the two completed values are frozen from the log
   * by finishTrial so the summary stops counting.
   */
  private long trialStarted, completedElapsedMs, completedStageElapsedMs;
  /**
   * Starts true so that nothing counts as an open trial before the first startTrial succeeds.
   */
  private boolean trialFinished = true;
  private String loggingError = "";
  /**
   * Title last passed to status(); fail reads it first and reports it as the step that failed.
   */
  private String stage = "Ready";

  /**
   * Static so the signed-in session and the RP ID it belongs to outlive recreation of this
   * activity, e.g. on rotation, for as long as the process lives.
   */
  private static Protocol.Session session;
  private static String sessionRp = "webauthn-lab.example";
  // Static and never shut down, so a pending logout outlives the activity.
  private static final ExecutorService logoutNetwork = Executors.newSingleThreadExecutor();

  /**
   * Order matters here. The views must exist before renderSession runs and before saved text is
   * written back into the fields. restoredScenario must be set before loadScenarios so the
   * reloaded catalog can reselect it. A failure to read the app identity becomes null instead of
   * crashing the activity.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    credentialManager = CredentialManager.create(getApplicationContext());
    try {
      identity = AppIdentity.read(this);
    } catch (Exception error) {
      identity = null;
    }
    buildUi();
    renderSession();
    if (state != null) {
      username.setText(state.getString("username", ""));
      manualRp.setText(state.getString("manualRp", ""));
      providerLabel.setText(state.getString("providerLabel", ""));
      providerVersion.setText(state.getString("providerVersion", ""));
      restoredScenario = state.getString("scenario", "");
      status("Ready", "If a previous request was interrupted, start a fresh attempt.", false);
    }
    loadScenarios();
  }

  /**
   * Builds the whole view tree in code: a scroll view holding the setup card, trial form,
   * signed-in card, status card and identity card. Fields assigned here are read by almost every
   * later method, so buildUi must run first.
   */
  private void buildUi() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(BG);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(26), dp(24), dp(28));
    scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // Pads the scroll view by the system window insets so content is not drawn under the status or
    // navigation bars; requestApplyInsets after setContentView triggers the first pass.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(scroll);
    scroll.requestApplyInsets();

    TextView eyebrow = text("PASSKEY TEST", 12, BLUE, true);
    eyebrow.setLetterSpacing(.16f);
    root.addView(eyebrow);
    TextView title = text("Passkey research", 28, INK, true);
    title.setLineSpacing(0f, 1.05f);
    add(root, title, 14);
    add(root, text("Choose an RP scenario, run a native credential ceremony, and export the recorded stages.", 15, MUTED, false), 12);
    LinearLayout domainChip = new LinearLayout(this);
    domainChip.setOrientation(LinearLayout.HORIZONTAL);
    domainChip.setGravity(Gravity.CENTER_VERTICAL);
    domainChip.setPadding(dp(12), dp(9), dp(12), dp(9));
    domainChip.setBackground(shape(Color.rgb(230, 237, 253), 10));
    domainChip.addView(text("●  webauthn-lab.example  ·  HTTPS", 12, BLUE, true));
    add(root, domainChip, 18);
    // Built directly instead of through button(), so it keeps default styling; adding it to
    // actions still lets updateEnabled disable it while busy.
    Button openSignalLab = new Button(this);
    openSignalLab.setText("Open Signal lab");
    openSignalLab.setAllCaps(false);
    actions.add(openSignalLab);
    openSignalLab.setOnClickListener(view -> startActivity(new Intent(this, SignalActivity.class)));
    // Sends the selected scenario's RP ID to the WebView lab, or the baseline domain when nothing
    // is selected or the selected scenario is unavailable; the provider label is trimmed first.
    add(root, button("Open WebView lab", true, view -> {
      Protocol.Scenario scenario = selectedScenario();
      Intent intent = new Intent(this, WebViewLabActivity.class)
          .putExtra("webViewLabRpId", scenario == null || !scenario.available()
              ? "webauthn-lab.example" : scenario.rpId())
          .putExtra("webViewLabProvider", providerLabel.getText().toString().trim());
      startActivity(intent);
    }), 12);
    add(root, openSignalLab, 8);

    LinearLayout experiment = card();
    add(root, experiment, 18);
    experiment.addView(text("Experiment setup", 20, INK, true));
    add(experiment, text("Scenario from server", 13, INK, true), 14);
    scenarioPicker = new Spinner(this);
    scenarioPicker.setContentDescription("RP scenario");
    lockedInputs.add(scenarioPicker);
    add(experiment, scenarioPicker, 6);
    scenarioPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        showScenario();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { updateEnabled(); }
    });
    // input() already registers this field in lockedInputs; showScenario makes it visible only
    // when the manual scenario is selected.
    manualRp = input("Manual RP ID, e.g. valid.webauthn-lab.example");
    manualRp.setVisibility(View.GONE);
    add(experiment, manualRp, 8);
    scenarioNote = text("Loading the server scenario catalog…", 12, MUTED, false);
    scenarioNote.setTextIsSelectable(true);
    add(experiment, scenarioNote, 8);
    add(experiment, button("Refresh scenarios", false, view -> loadScenarios()), 8);

    add(experiment, text("Provider label · operator reported", 13, INK, true), 14);
    providerLabel = input("e.g. Google Password Manager");
    // Replaces the 253-character filter set by input() with a 120-character limit for provider
    // notes.
    providerLabel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
    add(experiment, providerLabel, 6);
    providerVersion = input("Provider version (optional, operator reported)");
    providerVersion.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
    add(experiment, providerVersion, 8);
    add(experiment, text("These labels are your notes. Confirm the provider actually selected in the system UI; this app cannot observe that choice automatically.", 12, MUTED, false), 8);
    add(experiment, button("Confirm provider for last trial", false, view -> confirmProvider()), 8);

    signedOutCard = card();
    add(root, signedOutCard, 22);
    signedOutCard.addView(text("Run a trial", 21, INK, true));
    add(signedOutCard, text("Username", 13, INK, true), 18);
    username = new EditText(this);
    username.setId(View.generateViewId());
    username.setSingleLine(true);
    // Single-line text with the visible-password variation; autofill is turned off, and on API 34
    // and later setIsCredential marks the field as part of credential requests.
    username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    username.setTextSize(16);
    username.setTextColor(INK);
    username.setHintTextColor(MUTED);
    username.setHint("e.g. alex");
    username.setPadding(dp(14), dp(14), dp(14), dp(14));
    GradientDrawable fieldBg = shape(BG, 10);
    fieldBg.setStroke(dp(1), Color.rgb(215, 221, 233));
    username.setBackground(fieldBg);
    username.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    if (Build.VERSION.SDK_INT >= 34) username.setIsCredential(true);
    lockedInputs.add(username);
    add(signedOutCard, username, 8);
    add(signedOutCard, text("3–32 characters: a–z, 0–9, dot, underscore or hyphen. Leave blank at sign-in to choose any saved passkey.", 13, MUTED, false), 9);
    registerButton = button("Create account & passkey", true, view -> register());
    authenticateButton = button("Sign in with passkey", false, view -> authenticate());
    add(signedOutCard, registerButton, 18);
    add(signedOutCard, authenticateButton, 8);

    signedInCard = card();
    add(root, signedInCard, 22);
    signedInCard.addView(text("✓  SIGNED IN", 12, Color.rgb(23, 115, 78), true));
    accountName = text("", 24, INK, true);
    add(signedInCard, accountName, 12);
    accountId = text("", 12, MUTED, false);
    accountId.setTextIsSelectable(true);
    add(signedInCard, accountId, 8);
    add(signedInCard, text("This session stays in memory until you sign out or Android closes the app process.", 13, MUTED, false), 14);
    add(signedInCard, button("Check session", true, view -> refreshSession()), 16);
    add(signedInCard, button("Sign out", false, view -> logout()), 8);

    LinearLayout status = card();
    add(root, status, 16);
    LinearLayout statusRow = new LinearLayout(this);
    statusRow.setGravity(Gravity.CENTER_VERTICAL);
    progress = new ProgressBar(this);
    progress.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(18), dp(18));
    progressParams.setMarginEnd(dp(10));
    statusRow.addView(progress, progressParams);
    progress.setVisibility(View.GONE);
    statusTitle = text("Ready", 15, INK, true);
    statusRow.addView(statusTitle);
    status.addView(statusRow);
    statusDetail = text("Your device will ask you to confirm with its screen lock. Server verification completes sign-in.", 13, MUTED, false);
    statusDetail.setTextIsSelectable(true);
    add(status, statusDetail, 9);
    trialInfo = text("No trial yet. Records persist in this app's private storage.", 11, MUTED, false);
    trialInfo.setTextIsSelectable(true);
    add(status, trialInfo, 12);
    add(status, button("Export trial log (.jsonl)", false, view -> exportLog()), 12);

    LinearLayout identityCard = card();
    add(root, identityCard, 16);
    identityCard.addView(text("Actual app identity · read only", 14, INK, true));
    // Shows package name, version and the first signing-certificate SHA-256 from the identity
    // JSON, or a notice that trials are disabled when identity is null.
    TextView identityText = text(identity == null ? "Could not read installed app identity. Trials are disabled."
        : identity.optString("packageName") + "  v" + identity.optString("versionName") + "\nSHA-256 signing certificate\n"
            + identity.optJSONArray("signingCertificateSha256").optString(0), 11, MUTED, false);
    identityText.setTextIsSelectable(true);
    add(identityCard, identityText, 8);

    add(root, button("Credential provider settings", false, view -> openProviderSettings()), 16);
    TextView footer = text("Native Android Credential Manager\nUser verification required · "
        + (identity == null ? "" : identity.optString("versionName")), 11, MUTED, false);
    footer.setGravity(Gravity.CENTER);
    add(root, footer, 16);
  }

  /**
   * Remembers the current selection, then fetches the catalog on the network thread. The list must
   * hold an available scenario whose RP ID is the baseline domain, or the load is treated as
   * failed; a synthetic "manual" entry is appended last. On success the spinner is rebuilt on the
   * UI thread; on failure catalogReady stays false and trials remain disabled.
   */
  private void loadScenarios() {
    Protocol.Scenario previouslySelected = selectedScenario();
    if (previouslySelected != null) restoredScenario = previouslySelected.id();
    catalogReady = false;
    begin("Loading scenarios", "Fetching the catalog from the fixed HTTPS API.");
    network.execute(() -> {
      try {
        ApiClient.Response response = ApiClient.exchange("GET", "/api/scenarios", null, null);
        List<Protocol.Scenario> loaded = Protocol.scenarios(response.body());
        int defaultIndex = -1;
        // The loop keeps the last match, so with two available baseline entries at indexes 0 and 3
        // the default becomes 3.
        for (int i = 0; i < loaded.size(); i++) {
          if (loaded.get(i).rpId().equals("webauthn-lab.example") && loaded.get(i).available()) {
            defaultIndex = i;
          }
        }
        if (defaultIndex < 0) {
          throw new JSONException("The server did not provide an available baseline scenario");
        }
        // The manual entry carries an empty RP ID; startTrial reads the RP ID from the manualRp
        // field instead.
        loaded.add(new Protocol.Scenario("manual", "Manual RP ID", "", true,
            "Own-domain hostname only. The server allowlist decides whether this RP ID is permitted."));
        // Copied into an effectively final local so the UI lambda can capture it.
        int selected = defaultIndex;
        ui(() -> {
          int index = selected;
          scenarios = loaded;
          ArrayAdapter<Protocol.Scenario> adapter =
              new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, scenarios);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          scenarioPicker.setAdapter(adapter);
          // A restored id overrides the default when found; e.g. a restored "manual" selects the
          // appended last entry. If the id is absent, the baseline default stays selected.
          for (int i = 0; i < scenarios.size(); i++) {
            if (scenarios.get(i).id().equals(restoredScenario)) index = i;
          }
          scenarioPicker.setSelection(index);
          // Set before showScenario so its updateEnabled call can enable the trial buttons.
          catalogReady = true;
          showScenario();
          end();
          status("Scenario catalog ready", "Choose a scenario. Catalog request ID: "
              + (response.requestId().isEmpty() ? "not supplied" : response.requestId()), false);
        });
      } catch (Exception error) {
        ui(() -> {
          catalogReady = false;
          end();
          scenarioNote.setText(R.string.scenario_catalog_unavailable);
          String summary;
          // API errors show HTTP status and request ID; any other exception shows only its simple
          // class name.
          if (error instanceof ApiClient.ApiException api) {
            summary = "HTTP " + api.status + " · " + api.requestId;
          } else {
            summary = error.getClass().getSimpleName();
          }
          status("Cannot load scenarios", summary
              + "\nTrials are disabled until the server catalog can be loaded.", true);
        });
      }
    });
  }

  /**
   * Returns null when nothing is selected (position -1) or the position is outside the current
   * list, e.g. before the first catalog arrives.
   */
  private Protocol.Scenario selectedScenario() {
    int index = scenarioPicker.getSelectedItemPosition();
    return index < 0 || index >= scenarios.size() ? null : scenarios.get(index);
  }

  /**
   * Called on spinner selection and after each catalog load; toggles the manual RP field, fills
   * the note from string resources, appends expected DAL details, then refreshes button state.
   */
  private void showScenario() {
    Protocol.Scenario scenario = selectedScenario();
    if (scenario == null) return;
    boolean manual = scenario.id().equals("manual");
    manualRp.setVisibility(manual ? View.VISIBLE : View.GONE);
    scenarioNote.setText(getString(R.string.scenario_note,
        manual ? "" : "RP ID: " + scenario.rpId() + "\n",
        scenario.available() ? "" : "Unavailable: ",
        scenario.note()));
    if (scenario.expectedDalRelations() != null) {
      scenarioNote.append("\nDAL relations (expected): "
          + scenario.expectedDalRelations().toString().replace("delegate_permission/common.", ""));
    }
    Protocol.DalRedirect redirect = scenario.expectedDalRedirect();
    if (redirect != null) {
      scenarioNote.append(getString(R.string.scenario_dal_redirect,
          redirect.status(), redirect.scope(), redirect.location(), redirect.targetStatus()));
    }
    updateEnabled();
  }

  /**
   * Validates prerequisites, normalises the RP ID and operator notes, resets every per-trial field
   * and writes the opening record to a new TrialLog. Returns false, with no request sent, when
   * prerequisites fail, Protocol rejects input (IllegalArgumentException, whose message is shown)
   * or the record cannot be written. Callers continue only on true.
   */
  private boolean startTrial(String mode, String login) {
    Protocol.Scenario scenario = selectedScenario();
    if (!catalogReady || scenario == null || !scenario.available() || identity == null) {
      status("Cannot start trial", "Load the server catalog and choose an available scenario. "
          + "App identity must be readable.", true);
      return false;
    }
    try {
      // For the manual scenario the raw field text goes to Protocol.normalizedRpId, which decides
      // whether it is acceptable.
      String rpId = scenario.id().equals("manual") ? manualRp.getText().toString() : scenario.rpId();
      String normalizedRp = Protocol.normalizedRpId(rpId);
      String provider = Protocol.operatorNote(providerLabel.getText().toString());
      String providerVersionNote = Protocol.operatorNote(providerVersion.getText().toString());
      trialRp = normalizedRp;
      trialId = UUID.randomUUID().toString();
      trialProvider = provider;
      // Cleared before the new log is built; if the TrialLog constructor throws, it stays null and
      // later record calls write nothing.
      trialLog = null;
      requestId = "";
      trialStage = "start";
      trialStarted = SystemClock.elapsedRealtime();
      completedElapsedMs = 0;
      completedStageElapsedMs = 0;
      loggingError = "";
      // The opening record holds operation, user, RP, scenario, API base URL, app identity and
      // operator notes; the provider actually chosen is marked as not observed.
      JSONObject start = json("trialId", trialId, "operation", mode, "username", login,
          "rpId", trialRp, "scenarioId", scenario.id(), "scenarioLabel", scenario.label(),
          "scenarioNote", scenario.note(), "apiBaseUrl", "https://webauthn-lab.example", "app", identity,
          "provider", json("label", trialProvider,
              "version", providerVersionNote,
              "source", "operator reported", "actualSelection", "not automatically observed"));
      // Expected DAL data is logged only for catalog scenarios, never for a manual RP ID.
      if (!scenario.id().equals("manual") && scenario.expectedDalRelations() != null) {
        start.put("expectedDalRelations", new JSONArray(scenario.expectedDalRelations()));
      }
      if (!scenario.id().equals("manual") && scenario.expectedDalRedirect() != null) {
        start.put("expectedDalRedirect", scenario.expectedDalRedirect().toJson());
      }
      trialLog = new TrialLog(getApplicationContext(), start);
      record("start", "trial_started", json("discoverable", mode.equals("authenticate_discoverable")));
      // Set only after the start event was written, so a start that failed still counts as
      // finished.
      trialFinished = false;
      showTrialInfo();
      return true;
    } catch (Exception error) {
      trialFinished = true;
      status("Cannot start trial", error instanceof IllegalArgumentException
          ? error.getMessage()
          : "Could not persist the trial record in app storage. No credential request was sent.", true);
      return false;
    }
  }

  /**
   * Options request body; the username is omitted when empty, which is the discoverable sign-in
   * case.
   */
  private JSONObject trialRequest(String login) throws JSONException {
    JSONObject body = new JSONObject().put("rpId", trialRp).put("trialId", trialId)
        .put("providerLabel", trialProvider);
    if (!login.isEmpty()) body.put("username", login);
    return body;
  }

  /**
   * Runs on the network thread. Clears requestId, logs http_started under the current trialStage,
   * posts the body, then logs status, request ID and timing. If exchange throws, requestId stays
   * empty here and fail later takes it from the ApiException.
   */
  private JSONObject trialRequest(String path, JSONObject body) throws IOException, JSONException {
    requestId = "";
    record(trialStage, "http_started", json("method", "POST", "path", path));
    ApiClient.Response response = ApiClient.exchange("POST", path, body, null);
    requestId = response.requestId();
    record(trialStage, "http_response", json("path", path, "httpStatus", response.status(),
        "requestId", requestId, "httpElapsedMs", response.elapsedMs()));
    return response.body();
  }

  /**
   * Appends an event when a log exists; otherwise it only refreshes the summary. A write failure
   * sets loggingError, shown in the summary and preferred in fail's message, and is rethrown so
   * the caller aborts. The refresh is posted through ui() because record runs on both threads.
   */
  private void record(String stage, String event, JSONObject data) throws IOException, JSONException {
    try {
      if (trialLog != null) trialLog.event(stage, event, data);
    } catch (IOException | JSONException error) {
      loggingError = "Trial log write failed; the exported record may be incomplete.";
      throw error;
    }
    ui(this::showTrialInfo);
  }

  /**
   * While a trial runs, the total is live from trialStarted: started at 10000 ms elapsedRealtime
   * and now 12500 ms gives 2500 ms. After it finishes, the frozen values from finishTrial are
   * shown.
   */
  private void showTrialInfo() {
    if (trialId.isEmpty()) return;
    long total = trialFinished ? completedElapsedMs
        : SystemClock.elapsedRealtime() - trialStarted;
    long stageTotal = trialLog == null ? 0
        : trialFinished ? completedStageElapsedMs : trialLog.stageElapsedMs();
    trialInfo.setText(getString(R.string.trial_summary, trialId, trialRp, total, trialStage,
        stageTotal, requestId.isEmpty() ? "not supplied / no response yet" : requestId,
        loggingError.isEmpty() ? "JSONL saved in private app storage." : loggingError));
  }

  /**
   * Freezes timing from the last logged event rather than the current clock, so the displayed
   * totals match the exported log.
   */
  private void finishTrial() {
    completedElapsedMs = trialLog == null ? 0 : trialLog.lastEventElapsedMs();
    completedStageElapsedMs = trialLog == null ? 0 : trialLog.lastEventStageElapsedMs();
    trialFinished = true;
  }

  /**
   * Allowed only once a trial has finished, and needs a non-empty label; the annotation is
   * appended to that same trial's log under the operator_annotation stage.
   */
  private void confirmProvider() {
    if (trialLog == null || !trialFinished) {
      status("No completed trial", "Run a trial before recording the provider you actually selected.", true);
      return;
    }
    String manualLabel = providerLabel.getText().toString().trim();
    if (manualLabel.isEmpty()) {
      providerLabel.setError("Enter the provider you observed");
      return;
    }
    try {
      record("operator_annotation", "provider_confirmed", json("providerLabel",
          Protocol.operatorNote(manualLabel), "providerVersion",
          Protocol.operatorNote(providerVersion.getText().toString()),
          "source", "operator reported", "actualSelectionConfirmedByOperator", true));
      status("Provider note recorded", "Your manual observation was appended to trial " + trialId + ".", false);
    } catch (Exception error) {
      status("Could not save note", "The annotation could not be written to private app storage.", true);
    }
  }

  /**
   * Opens the system save dialog only when a log file exists, suggesting a file name with today's
   * date; the write itself happens in onActivityResult.
   */
  private void exportLog() {
    if (!TrialLog.logFile(this).exists()) {
      status("No trial records", "Run a trial before exporting JSONL.", false);
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/x-ndjson")
        .putExtra(Intent.EXTRA_TITLE, "passkey-trials-" + LocalDate.now() + ".jsonl");
    try {
      startActivityForResult(intent, EXPORT_LOG);
    } catch (Exception error) {
      status("Export unavailable", "No document provider is available to save the JSONL file.", true);
    }
  }

  /**
   * Ignores other request codes, cancelled pickers and missing URIs. Writes on the network thread,
   * opening the destination in "w" mode and closing it through try-with-resources.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != EXPORT_LOG || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri destination = data.getData();
    begin("Exporting trial log", "Saving JSONL to the location you selected.");
    network.execute(() -> {
      try (OutputStream stream = getContentResolver().openOutputStream(destination, "w")) {
        if (stream == null) throw new IOException("Could not open export destination");
        TrialLog.export(getApplicationContext(), stream);
        ui(() -> {
          end();
          status("Export complete", "Saved the JSONL trial log. It contains public WebAuthn data and operator notes, without session tokens or cookies.", false);
        });
      } catch (Exception error) {
        ui(() -> {
          end();
          status("Export failed", "Could not save the file. Choose another document location and try again.", true);
        });
      }
    });
  }

  /**
   * Builds an object from alternating key/value arguments: json("a", 1, "b", true) gives
   * {"a":1,"b":true}. An odd argument count throws ArrayIndexOutOfBoundsException and a non-String
   * key throws ClassCastException; a JSONException, such as for a NaN double, becomes
   * IllegalStateException.
   */
  private static JSONObject json(Object... items) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < items.length; i += 2) object.put((String) items[i], items[i + 1]);
      return object;
    } catch (JSONException error) {
      throw new IllegalStateException("Could not encode trial data", error);
    }
  }

  /**
   * Normalises the username in registration mode and writes the result back into the field. Then
   * it opens a trial and fetches options on the network thread; the parsed options go to
   * createPasskey on the UI thread.
   */
  private void register() {
    final String login;
    try {
      login = Protocol.normalizedUsername(username.getText().toString(), true);
    } catch (IllegalArgumentException error) {
      username.setError(error.getMessage());
      username.requestFocus();
      return;
    }
    username.setText(login);
    if (!startTrial("register", login)) return;
    begin("1 / 3 · Registration options", "Requesting a fresh challenge from webauthn-lab.example.");
    // Set on the UI thread before the network task is queued, so trialRequest logs its HTTP events
    // under "options".
    trialStage = "options";
    network.execute(() -> {
      try {
        JSONObject options = trialRequest("/api/register/options", trialRequest(login));
        record("options", "request_options", json("response", options));
        // Parsing is given the trial's RP and ID; any parse error reaches failAsync.
        Protocol.Options parsed = Protocol.options(options, true, trialRp, trialId);
        ui(() -> createPasskey(parsed));
      } catch (Exception error) { failAsync(error); }
    });
  }

  /**
   * Runs on the UI thread. A fresh CancellationSignal lets onDestroy cancel the pending request.
   * Callbacks arrive on the main executor and are dropped once the activity is finishing or
   * destroyed. A public-key registration response continues to verification, and any other
   * response type fails the trial.
   */
  private void createPasskey(Protocol.Options options) {
    status("2 / 3 · Create passkey", "Choose a credential provider and confirm on your device.", false);
    cancellation = new CancellationSignal();
    try {
      trialStage = "credential_manager";
      record("credential_manager", "create_started", json("requestOptions", options.publicKey(), "requestId", requestId));
      CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(options.publicKey().toString());
      credentialManager.createCredentialAsync(this, request, cancellation, getMainExecutor(),
          new CredentialManagerCallback<>() {
            @Override public void onResult(CreateCredentialResponse result) {
              if (!alive()) return;
              if (result instanceof CreatePublicKeyCredentialResponse response) {
                credentialReturned("/api/register/verify", options.ceremonyId(),
                    response.getRegistrationResponseJson(), true);
              } else fail(new IllegalStateException("Unexpected credential response type"));
            }
            @Override public void onError(CreateCredentialException error) { if (alive()) fail(error); }
          });
    } catch (Exception error) { fail(error); }
  }

  /**
   * Same flow as register, but a blank normalised username selects discoverable mode, and the
   * options body then omits the username.
   */
  private void authenticate() {
    final String login;
    try {
      login = Protocol.normalizedUsername(username.getText().toString(), false);
    } catch (IllegalArgumentException error) {
      username.setError(error.getMessage());
      username.requestFocus();
      return;
    }
    username.setText(login);
    if (!startTrial(login.isEmpty() ? "authenticate_discoverable" : "authenticate_username", login)) return;
    begin("1 / 3 · Sign-in options", login.isEmpty()
        ? "Requesting a challenge for any saved passkey." : "Requesting a challenge for this username.");
    trialStage = "options";
    network.execute(() -> {
      try {
        JSONObject options = trialRequest("/api/authenticate/options", trialRequest(login));
        record("options", "request_options", json("response", options));
        Protocol.Options parsed = Protocol.options(options, false, trialRp, trialId);
        ui(() -> getPasskey(parsed));
      } catch (Exception error) { failAsync(error); }
    });
  }

  private void getPasskey(Protocol.Options options) {
    status("2 / 3 · Use passkey", "Choose a saved passkey and confirm on your device.", false);
    cancellation = new CancellationSignal();
    try {
      trialStage = "credential_manager";
      record("credential_manager", "get_started", json("requestOptions", options.publicKey(), "requestId", requestId));
      // Only a public-key option is requested; setPreferImmediatelyAvailableCredentials(false)
      // lets the system show its UI even when no credential is immediately available.
      GetCredentialRequest request = new GetCredentialRequest.Builder()
          .addCredentialOption(new GetPublicKeyCredentialOption(options.publicKey().toString()))
          .setPreferImmediatelyAvailableCredentials(false)
          .build();
      credentialManager.getCredentialAsync(this, request, cancellation, getMainExecutor(),
          new CredentialManagerCallback<>() {
            @Override public void onResult(GetCredentialResponse result) {
              if (!alive()) return;
              Credential credential = result.getCredential();
              if (credential instanceof PublicKeyCredential publicKey) {
                credentialReturned("/api/authenticate/verify", options.ceremonyId(),
                    publicKey.getAuthenticationResponseJson(), false);
              } else fail(new IllegalStateException("A passkey was not returned"));
            }
            @Override public void onError(GetCredentialException error) { if (alive()) fail(error); }
          });
    } catch (Exception error) { fail(error); }
  }

  /**
   * Logs the parsed credential JSON, then starts verification; a malformed response string fails
   * at parsing, before any server call.
   */
  private void credentialReturned(String endpoint, String ceremonyId, String response, boolean registration) {
    try {
      record("credential_manager", "credential_response", json("credential", new JSONObject(response), "requestId", requestId));
      verify(endpoint, ceremonyId, response, registration);
    } catch (Exception error) { fail(error); }
  }

  /**
   * Posts the ceremony ID and credential to the endpoint on the network thread. On success the
   * static session and its RP are replaced on the UI thread, and the trial is finished.
   * finishTrial runs before showTrialInfo so the frozen times are displayed.
   */
  private void verify(String endpoint, String ceremonyId, String response, boolean registration) {
    status("3 / 3 · Server verification", "Checking the challenge, signature, app origin and user verification.", false);
    trialStage = "verification";
    network.execute(() -> {
      try {
        record("verification", "verify_started", json("ceremonyId", ceremonyId));
        JSONObject body = new JSONObject().put("ceremonyId", ceremonyId)
            .put("credential", new JSONObject(response));
        Protocol.Session verified = Protocol.verifiedSession(trialRequest(endpoint, body));
        record("verification", "verified", json("verified", true, "username", verified.username(),
            "userId", verified.userId(), "requestId", requestId));
        ui(() -> {
          session = verified;
          sessionRp = trialRp;
          finishTrial();
          renderSession();
          end();
          status(registration ? "Account created" : "Signed in",
              "The server verified your passkey. Welcome, " + verified.username() + ".", false);
          showTrialInfo();
        });
      } catch (Exception error) { failAsync(error); }
    });
  }

  /**
   * Sends the session token to /api/me for the session's RP; a confirmed user rebuilds the session
   * with the same token. A 401 drops the local session before fail reports it; other errors keep
   * it.
   */
  private void refreshSession() {
    if (session == null) return;
    String token = session.token();
    String rpId = sessionRp;
    begin("Checking session", "Confirming the current account with the server.");
    network.execute(() -> {
      try {
        // rpId is sessionRp, the normalised RP of the trial that signed in, appended to the query
        // string unchanged.
        JSONObject result = ApiClient.request("GET", "/api/me?rpId=" + rpId, null, token);
        JSONObject user = result.getJSONObject("user");
        Protocol.Session current = new Protocol.Session(token, Protocol.requiredString(user, "id"),
            Protocol.requiredString(user, "username"));
        ui(() -> {
          session = current;
          renderSession();
          end();
          status("Session active", "The server confirmed your signed-in account.", false);
        });
      } catch (Exception error) { ui(() -> {
        if (error instanceof ApiClient.ApiException api && api.status == 401) {
          session = null;
          renderSession();
        }
        fail(error);
      }); }
    });
  }

  /**
   * Clears the local session first so the UI switches at once, then runs revocation and provider
   * clearing on the static executor, which is never shut down and so continues after this activity
   * is gone. A network failure only adds a warning; provider clearing still runs.
   */
  private void logout() {
    if (session == null) return;
    String token = session.token();
    String rpId = sessionRp;
    session = null;
    renderSession();
    begin("Signing out", "Ending the server session and clearing the provider sign-in state.");
    logoutNetwork.execute(() -> {
      String networkWarning = "";
      try {
        ApiClient.request("POST", "/api/logout?rpId=" + rpId, new JSONObject(), token);
      } catch (Exception ignored) {
        networkWarning = " Server session revocation could not be confirmed; it remains valid until expiry.";
      }
      clearProviderState(networkWarning);
    });
  }

  /**
   * Called off the UI thread. The final status reflects both the server warning and whether
   * Credential Manager cleared its state. Each of the three exits calls end() through ui(), so
   * nothing changes on screen if the activity is gone.
   */
  private void clearProviderState(String networkWarning) {
    try {
      credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null,
          getApplicationContext().getMainExecutor(), new CredentialManagerCallback<>() {
            @Override public void onResult(Void result) {
              ui(() -> {
                end();
                status("Signed out", "Local session cleared. Your saved passkeys are unchanged." + networkWarning,
                    !networkWarning.isEmpty());
              });
            }
            @Override public void onError(ClearCredentialException error) {
              ui(() -> {
                end();
                status("Signed out locally", "Provider state could not be cleared ("
                    + error.getClass().getSimpleName() + ")." + networkWarning, true);
              });
            }
          });
    } catch (Exception error) {
      ui(() -> {
        end();
        status("Signed out locally", "Provider state could not be cleared." + networkWarning, true);
      });
    }
  }

  /**
   * On API 34 and later this opens Credential Manager's settings through its pending intent; older
   * versions fall back to general Settings.
   */
  private void openProviderSettings() {
    try {
      if (Build.VERSION.SDK_INT >= 34) credentialManager.createSettingsPendingIntent().send();
      else startActivity(new Intent(Settings.ACTION_SETTINGS));
    } catch (Exception error) {
      status("Settings unavailable", "Open Android Settings to manage passwords and passkeys.", true);
    }
  }

  /**
   * Does nothing when already busy, so an overlapping call cannot restart progress; otherwise it
   * locks inputs, hides the keyboard and shows the spinner with the given status.
   */
  private void begin(String title, String detail) {
    if (busy) return;
    busy = true;
    updateEnabled();
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(username.getWindowToken(), 0);
    progress.setVisibility(View.VISIBLE);
    status(title, detail, false);
  }

  /**
   * Drops the cancellation signal, because the operation it guarded is over.
   */
  private void end() {
    busy = false;
    cancellation = null;
    updateEnabled();
    progress.setVisibility(View.GONE);
  }

  /**
   * Network-thread errors are moved to the UI thread before fail touches views or trial state.
   */
  private void failAsync(Exception error) { ui(() -> fail(error)); }

  /**
   * Captures the step title first because the status call below overwrites stage. If a trial is
   * open it logs trial_failed and freezes timing; a log error there is ignored. The message is
   * chosen in this priority: cancellation, no credential, API error, bad JSON, earlier log
   * failure, I/O, other Credential Manager errors, generic.
   */
  private void fail(Exception error) {
    String failedStage = stage;
    boolean credentialError = error instanceof CreateCredentialException
        || error instanceof GetCredentialException;
    String cmaType = credentialError ? error.getClass().getName() : "";
    String domErrorType = error instanceof CreatePublicKeyCredentialDomException domError
        ? domError.getDomError().getClass().getName()
        : error instanceof GetPublicKeyCredentialDomException getError
            ? getError.getDomError().getClass().getName() : "";
    if (!trialFinished && trialLog != null) {
      JSONObject failure = json("exceptionClass", error.getClass().getName(),
          "cmaExceptionType", cmaType, "domErrorType", domErrorType, "requestId", requestId);
      // For API errors the record is rebuilt with HTTP status and timing, and requestId takes the
      // server's value; this record leaves out domErrorType.
      if (error instanceof ApiClient.ApiException api) {
        requestId = api.requestId;
        failure = json("exceptionClass", error.getClass().getName(),
            "cmaExceptionType", cmaType, "requestId", api.requestId,
            "httpStatus", api.status, "httpElapsedMs", api.elapsedMs);
      }
      try {
        record(trialStage, "trial_failed", failure);
      } catch (Exception ignored) {
      }
      finishTrial();
    }
    end();
    // A cancellation is shown under "Cancelled" without the error colour.
    boolean cancelled = error instanceof CreateCredentialCancellationException
        || error instanceof GetCredentialCancellationException;
    String message = cancelled ? "The credential request was cancelled. You can try again."
        : error instanceof NoCredentialException
            ? "No matching passkey is available. Check the username and enabled credential providers, or create a new account."
            : error instanceof ApiClient.ApiException ? error.getMessage()
            : error instanceof JSONException ? "Invalid server response: " + error.getMessage()
            : !loggingError.isEmpty() ? loggingError
            : error instanceof IOException ? "Could not reach the HTTPS API. Check connectivity, TLS and the server deployment."
            : credentialError
            ? "Check provider availability, screen lock, and the domain's Digital Asset Links signing certificate. "
                + "Retry to request a fresh challenge."
            : "The operation could not complete. Try again with a fresh request.";
    status(cancelled ? "Cancelled" : "Could not complete",
        failedStage + "\n" + error.getClass().getSimpleName()
        + (domErrorType.isEmpty() ? "" : "\n" + domErrorType) + "\n" + message, !cancelled);
    showTrialInfo();
  }

  /**
   * Also stores the title in stage; the polite live region lets accessibility services announce
   * title changes.
   */
  private void status(String title, String detail, boolean error) {
    stage = title;
    statusTitle.setText(title);
    statusTitle.setTextColor(error ? Color.rgb(166, 44, 53) : INK);
    statusDetail.setText(detail);
    statusTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  }

  /**
   * Trial buttons need more than not being busy: a loaded catalog, a readable identity and an
   * available selected scenario. Both buttons are also in actions, so these setEnabled calls
   * override the loop above. The null checks guard calls made before the buttons exist.
   */
  private void updateEnabled() {
    for (Button button : actions) button.setEnabled(!busy);
    for (View input : lockedInputs) input.setEnabled(!busy);
    Protocol.Scenario scenario = selectedScenario();
    boolean ready = !busy && catalogReady && identity != null
        && scenario != null && scenario.available();
    if (registerButton != null) registerButton.setEnabled(ready);
    if (authenticateButton != null) authenticateButton.setEnabled(ready);
  }

  /**
   * Shows exactly one of the two account cards, based on the static session.
   */
  private void renderSession() {
    signedOutCard.setVisibility(session == null ? View.VISIBLE : View.GONE);
    signedInCard.setVisibility(session == null ? View.GONE : View.VISIBLE);
    if (session != null) {
      accountName.setText(session.username());
      accountId.setText("Account ID\n" + session.userId() + "\nRP ID: " + sessionRp);
    }
  }

  /**
   * Posted tasks run only while the activity is neither finishing nor destroyed, so late network
   * results are dropped instead of touching old views.
   */
  private boolean alive() { return !isFinishing() && !isDestroyed(); }
  private void ui(Runnable task) { runOnUiThread(() -> { if (alive()) task.run(); }); }

  /**
   * Saves field text and the scenario id; onCreate restores them, and loadScenarios reselects the
   * scenario.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putString("username", username.getText().toString());
    state.putString("manualRp", manualRp.getText().toString());
    state.putString("providerLabel", providerLabel.getText().toString());
    state.putString("providerVersion", providerVersion.getText().toString());
    Protocol.Scenario scenario = selectedScenario();
    state.putString("scenario", scenario == null ? "" : scenario.id());
    super.onSaveInstanceState(state);
  }

  /**
   * An open trial gets an activity_destroyed event and frozen timing before the pending credential
   * request is cancelled and running network tasks are interrupted.
   */
  @Override protected void onDestroy() {
    if (!trialFinished && trialLog != null) {
      // fail() normally records cancellations/API errors. This handles a
      // lifecycle interruption that never reached it.
      try {
        record(trialStage, "activity_destroyed", json("interrupted", true,
            "changingConfigurations", isChangingConfigurations(), "requestId", requestId));
      } catch (Exception ignored) {
        // Teardown must not throw.
      }
      finishTrial();
    }
    if (cancellation != null) cancellation.cancel();
    network.shutdownNow();
    super.onDestroy();
  }

  private LinearLayout card() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(20), dp(20), dp(20), dp(20));
    card.setBackground(shape(Color.WHITE, 18));
    card.setElevation(dp(1));
    return card;
  }

  /**
   * Every field built here joins lockedInputs and defaults to a 253-character limit, with
   * suggestions and autofill off.
   */
  private EditText input(String hint) {
    EditText value = new EditText(this);
    value.setId(View.generateViewId());
    value.setSingleLine(true);
    value.setTextSize(14);
    value.setTextColor(INK);
    value.setHintTextColor(MUTED);
    value.setHint(hint);
    value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(253)});
    value.setPadding(dp(12), dp(12), dp(12), dp(12));
    value.setBackground(shape(BG, 10));
    lockedInputs.add(value);
    return value;
  }

  private TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setFontFeatureSettings("kern");
    view.setLineSpacing(dp(3), 1.0f);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  /**
   * Clicks are ignored while busy as a second guard beside disabling; each button joins actions.
   */
  private Button button(String label, boolean primary, View.OnClickListener action) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(14);
    button.setAllCaps(false);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setMinHeight(dp(50));
    button.setPadding(dp(12), dp(10), dp(12), dp(10));
    button.setTextColor(primary ? Color.WHITE : BLUE);
    button.setBackgroundTintList(ColorStateList.valueOf(primary ? BLUE : Color.rgb(234, 239, 251)));
    button.setOnClickListener(view -> { if (!busy) action.onClick(view); });
    actions.add(button);
    return button;
  }

  private GradientDrawable shape(int color, int radiusDp) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radiusDp));
    return shape;
  }

  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  /**
   * Converts density-independent pixels to rounded pixels: at density 2.75, 18 dp gives 49.5,
   * which rounds to 50 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
