package com.adobe.primetime.va.adb.heartbeat.realtime.model.report;

import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.AssetDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.EventDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.QoSDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.StreamDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.UserDao;

/**
 * Internal data model to hold a report entry
 */
public class ReportEntry {

    /** -----------------------------------------------------------------------------------------------------------------
     * C O N S T R U C T O R
     * -----------------------------------------------------------------------------------------------------------------
     */
    public final EventDao eventData;
    /**
     * All five parts are final and stored as passed in, without copying. Report.discardPauseEvents
     * and Network read eventData's type, so eventData must not be null there.
     */
    public final AssetDao assetData;
    public final UserDao userData;
    public final StreamDao streamData;
    public final QoSDao qosData;

    /**
     * ReportEntry constructor
     */
    public ReportEntry(final EventDao eDao, final AssetDao aDao, final UserDao uDao, final StreamDao sDao,
                       final QoSDao qDao) {
        eventData = eDao;
        assetData = aDao;
        userData = uDao;
        streamData = sDao;
        qosData = qDao;
    }
}
