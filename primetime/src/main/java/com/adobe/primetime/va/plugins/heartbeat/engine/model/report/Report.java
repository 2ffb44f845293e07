package com.adobe.primetime.va.plugins.heartbeat.engine.model.report;

import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.ServiceProviderDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.SessionDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.SiteCatalystDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.UserDao;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Internal data model to hold a report and its entries
 */
public class Report {

    /** -----------------------------------------------------------------------------------------------------------------
     * C O N S T R U C T O R
     * -----------------------------------------------------------------------------------------------------------------
     */
    public final SiteCatalystDao siteCatalystData;
    public final UserDao userData;
    /**
     * The four DAO references are stored as given and never reassigned; only the entry list
     * changes after construction.
     */
    public final ServiceProviderDao serviceProviderData;
    public final SessionDao sessionData;
    private final ArrayList<ReportEntry> _reportEntries;

    /**
     * Report constructor
     */
    public Report(final SiteCatalystDao scDao, final UserDao uDao, final ServiceProviderDao spDao, final SessionDao sDao) {
        siteCatalystData = scDao;
        userData = uDao;
        serviceProviderData = spDao;
        sessionData = sDao;
        // Every access to this list locks on the list itself, so add and discard calls from
        // different threads do not interleave.
        _reportEntries = new ArrayList<ReportEntry>();
    }

    /** -----------------------------------------------------------------------------------------------------------------
     * M E T H O D (S)
     * -----------------------------------------------------------------------------------------------------------------
     */
    public void addEntry(final ReportEntry entry) {
        synchronized (_reportEntries) {
            _reportEntries.add(entry);
        }
    }

    /**
     * Callers receive the list itself, not a copy, so later addEntry or discardPauseEvents calls
     * change what they hold.
     */
    public ArrayList<ReportEntry> getReportEntries() {
        synchronized (_reportEntries) {
            return _reportEntries;
        }
    }

    public void discardPauseEvents() {
        synchronized (_reportEntries) {
            if (_reportEntries.size() == 0) {
                return;
            }

            // Removing through the iterator lets entries be dropped during the walk without a
            // ConcurrentModificationException.
            final Iterator<ReportEntry> it = _reportEntries.iterator();
            while (it.hasNext()) {
                ReportEntry entry = it.next();
                // Each entry needs a non-null eventData whose type is non-null, since equals is
                // called on that type.
                if (entry.eventData.getType().equals("pause")) {
                    it.remove();
                }
            }
        }
    }
}
