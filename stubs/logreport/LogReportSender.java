/*
 * Stand-in for the log/bug-report library the older app's SendLogReportActivity uses (shipped
 * minified as com.c.a.a with its callback com.c.a.k; not identified, not served): it posts a report
 * (who sent it, from which app and version, and the text) to the server URL given, as a form, on a
 * worker thread, and tells the listener whether the server took it (HTTP 200).
 */
package logreport;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LogReportSender {

    /** Told on the sender's worker thread. */
    public interface Listener {
        void onReportSent();

        void onReportFailed();
    }

    private final String userName, appName, userId, appVersion;
    private String serverUrl;

    public LogReportSender(Context context, String userName, String appName, String userId, String appVersion) {
        this.userName = userName;
        this.appName = appName;
        this.userId = userId;
        this.appVersion = appVersion;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void send(final Listener listener, final String report) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "logreport").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String form = "username=" + encode(userName) + "&app=" + encode(appName) + "&userid="
                            + encode(userId) + "&appversion=" + encode(appVersion) + "&report=" + encode(report);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                    sent = connection.getResponseCode() == 200;
                    connection.disconnect();
                } catch (Exception e) {
                    sent = false;
                }
                if (sent)
                    listener.onReportSent();
                else
                    listener.onReportFailed();
            }
        }).start();
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
