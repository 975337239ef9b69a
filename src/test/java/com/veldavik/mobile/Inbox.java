package com.veldavik.mobile;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The messages the backend stand-in sends (it prints each to System.out, as the SMS, call or email
 * would deliver it): opened before a test, closed after it.
 */
final class Inbox {
  private final PrintStream original = System.out;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  Inbox() {
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        original.write(b);
        synchronized (received) {
          received.write(b);
        }
      }
    }, true));
  }

  void close() {
    System.setOut(original);
  }

  /** The last code sent to this phone number or email address, or null. */
  String codeSentTo(String contact) {
    String text;
    synchronized (received) {
      text = new String(received.toByteArray(), StandardCharsets.UTF_8);
    }
    Matcher m = Pattern.compile("to [^:\\n]*" + Pattern.quote(contact) + ": Your Veldavik code is ([0-9]+)").matcher(text);
    String code = null;
    while (m.find()) code = m.group(1);
    return code;
  }
}
