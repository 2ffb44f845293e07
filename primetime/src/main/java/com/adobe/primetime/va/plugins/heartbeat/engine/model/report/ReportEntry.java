package com.adobe.primetime.va.plugins.heartbeat.engine.model.report;

import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.AssetDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.EventDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.QoSDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.StreamDao;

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
     * All four parts are final and stored as passed in, without copying. Report.discardPauseEvents
     * and ReporterHelper read eventData's type, so eventData must not be null there.
     */
    public final AssetDao assetData;
    public final StreamDao streamData;
    public final QoSDao qosData;

    /**
     * ReportEntry constructor
     */
    public ReportEntry(final EventDao eDao, final AssetDao aDao, final StreamDao sDao, final QoSDao qDao) {
        eventData = eDao;
        assetData = aDao;
        streamData = sDao;
        qosData = qDao;
    }
}
