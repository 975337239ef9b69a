package com.veldavik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for running the older app under Robolectric against the backend stand-in. */
public final class OlderAppRun {
  private OlderAppRun() {}

  /**
   * Runs the main looper's tasks until the condition holds, giving the screens' worker threads
   * (their HTTP calls) time to post their results; fails after twenty seconds.
   */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      Thread.sleep(20);
    }
  }

  /** Waits for a dialog showing this message, and gives it. */
  public static AlertDialog showing(String message) throws InterruptedException {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Signs in at the backend as the server's parker with this phone number and PIN: the session token. */
  public static String signIn(String baseUrl, String phoneNumber, String pin) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "login").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(("phonenumber=" + phoneNumber + "&pin=" + pin).getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = connection.getInputStream()) {
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return new JSONObject(body).getJSONObject("data").getString("ppsessiondata");
    }
  }

  /**
   * What the app's login and start-up leave for the parker 5551234567 with a card on file: the
   * session token, the US operator settings, and no parking being set up.
   */
  public static void signInWithCard(Context context, String baseUrl) throws Exception {
    AppPrefs.setBaseUrl(context, baseUrl);
    AppPrefs.setSessionToken(context, signIn(baseUrl, "5551234567", "1234"));
    AppPrefs.setRegion(context, "US");
    AppPrefs.setOperatorSettingsJson(context,
        ApiClient.getOperatorSettings(ApiClient.WS_GETOPERATORSETTINGS).json.getJSONObject("data").toString());
    SessionManager.setHasPaymentCard(true);
    SessionManager.setZone(null);
    SessionManager.setParentZone(null);
    SessionManager.setParkerEntries(null);
    SessionManager.setActiveSession(false);
  }
}
