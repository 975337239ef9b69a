package com.veldavik.mobile.util;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * ACRA's sender for the older app: writes each crash report to the log.
 */
public class CrashReportSender implements ReportSender {

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		Logger.log("CrashReportSender", report.getProperty(ReportField.STACK_TRACE));
	}
}
