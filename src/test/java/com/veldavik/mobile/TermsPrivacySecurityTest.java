/*
 * Robolectric tests for three screens that show a local web page. Each test builds the activity
 * through setup, so its WebView has loaded by the time the test reads the last loaded URL. The
 * terms and privacy tests then press accept directly and check both the flag stored in AppPrefs
 * and the screen started next. The privacy URL comes from operator settings JSON, which must be in
 * AppPrefs before the activity is built.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.veldavik.mobile.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsPrivacySecurityTest {
  /**
   * JUnit makes a new instance for each test, so this is read again each time against the
   * application Robolectric provides for that test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** The terms page comes from the assets without operator settings; accepting opens Welcome. */
  @Test
  public void termsAcceptedOpensWelcome() {
    TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
    WebView page = terms.findViewById(R.id.termsWebView);
    assertEquals("file:///android_asset/terms.html", shadowOf(page).getLastLoadedUrl());

    // The click handler is called with a null view, so it must not use its argument.
    terms.onAcceptButtonClick(null);
    assertTrue(AppPrefs.hasAcceptedTerms(app));
    assertEquals(WelcomeActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
  }

  /** The privacy page takes the operator's terms URL; accepting stores it and opens Welcome. */
  @Test
  public void privacyUsesTheOperatorsUrl() {
    // The settings are written before buildActivity because setup runs onCreate, which is where
    // the page URL is read and loaded.
    AppPrefs.setOperatorSettingsJson(app, "{\"termsurl\":\"file:///android_asset/securityguarantee.html\"}");
    PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    WebView page = privacy.findViewById(R.id.termsWebView);
    assertEquals("file:///android_asset/securityguarantee.html", shadowOf(page).getLastLoadedUrl());

    privacy.onAcceptButtonClick(null);
    assertTrue(AppPrefs.hasAcceptedPrivacy(app));
    assertEquals(WelcomeActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void securityShowsItsPage() throws Exception {
    SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
    WebView page = security.findViewById(R.id.securityWebView);
    assertEquals("file:///android_asset/securityguarantee.html", shadowOf(page).getLastLoadedUrl());
    // Reads the bundled asset itself, so the test also fails if the file loses its heading, not
    // only if the URL changes.
    assertTrue(new String(app.getAssets().open("securityguarantee.html").readAllBytes()).contains("Security guarantee"));
  }
}
