/*
 * Application subclass that turns on ACRA crash reporting with CrashReportSender and keeps the
 * application context in a static field. It also holds the plate number, state code, zone name and
 * session token as process-wide statics. Those statics are public fields with matching static
 * accessors, so code can read or write them either way, with no synchronization.
 */
package com.veldavik.mobile;

import io.parking.core.BaseParkingApplication;
import android.content.Context;
import android.graphics.Bitmap;

import com.veldavik.mobile.util.CrashReportSender;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class MobileApp extends BaseParkingApplication {
	/**
	 * Filled in onCreate and returned by getAppContext.
	 */
	private static Context appContext;
	public static String plateNumber;
	public static String stateCode;
	public static String zoneName;
	public static String sessionToken;
	
	public static Bitmap appLogo;
	
	public void onCreate() {
        // ACRA is initialised and its sender attached before the base class onCreate runs, so
        // errors during that startup can be reported.
        ACRA.init(this);
        CrashReportSender crashReportSender = new CrashReportSender();
        // Attach crash report sender
        ACRA.getErrorReporter().setReportSender(crashReportSender);
        super.onCreate();
        // Set only after super.onCreate returns; getAppContext returns null before that point.
        MobileApp.appContext = getApplicationContext();
    }
    

    public static Context getAppContext() {
        return appContext;
    }

    // Getter for plateNumber
    public static String getPlateNumber() {
        return plateNumber;
    }

    // Setter for plateNumber
    public static void setPlateNumber(String plateNumber) {
        MobileApp.plateNumber = plateNumber;
    }

    // Getter for stateCode
    public static String getStateCode() {
        return stateCode;
    }

    // Setter for stateCode
    public static void setStateCode(String stateCode) {
        MobileApp.stateCode = stateCode;
    }

    // Getter for zoneName
    public static String getZoneName() {
        return zoneName;
    }

    // Setter for zoneName
    public static void setZoneName(String zoneName) {
        MobileApp.zoneName = zoneName;
    }

    // Getter for sessionToken
    public static String getSessionToken() {
        return sessionToken;
    }

    // Setter for sessionToken
    public static void setSessionToken(String sessionToken) {
        MobileApp.sessionToken = sessionToken;
    }
    
}
