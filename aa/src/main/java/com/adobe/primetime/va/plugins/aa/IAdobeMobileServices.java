/*
 * Source of the ids, opt-out state and SSL flag that the analytics plugin reads, and the
 * trackAction sink its context-data maps are sent to. In the plugin's test, an opted-out user gets
 * no trackAction calls.
 */
package com.adobe.primetime.va.plugins.aa;

import java.util.Map;

/**
 * The mobile services the AdobeAnalyticsPlugin reads its ids from and sends its calls through.
 */
public interface IAdobeMobileServices {

    boolean getUseSSL();

    boolean isOptedOut();

    String getReportSuiteIDs();

    String getSCTrackingServer();

    String getVisitorID();

    String getAnalyticsVisitorID();

    String getMarketingCloudVisitorID();

    String getMarketingCloudOrgID();

    String getAnalyticsParameterBlob();

    String getAnalyticsParameterLocationHint();

    String getDpid();

    String getDpuuid();

    void trackAction(String action, Map<String, Object> contextData);
}
