/*
 * Runs SchedulerCheckBirthDate by hand twice, once with no licence record and once with a saved
 * one for this computer's uid. It expects the document count to stay 0 and no observer
 * notification. A second test sends the reset notification and waits for the started application's
 * folder watcher to log its reaction.
 */
package com.drarotro.easycapture.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import testutil.TestApp;

/**
 * The daily scheduler, run by hand: it never throws, and without a valid licence it grants no document and
 * tells no one. The folder watcher reacts to its notification.
 */
public class SchedulerCheckBirthDateTest {

    @Test
    public void runByHandKeepsTheCounterClosed() throws Exception {
        LicencesInfoDAO licencesInfoDAO = TestApp.inject(LicencesInfoDAO.class);
        // A thread-safe list, so notifications arriving on another thread can be recorded while
        // the test reads it.
        List<Object> keys = new CopyOnWriteArrayList<>();
        Observer observer = (o, arg) -> keys.add(arg);
        SharedVariables.getInstance().addObserver(observer);
        try {
            new SchedulerCheckBirthDate().run();
            LicencesInfo licencesInfo = new LicencesInfo();
            licencesInfo.setLicence("KEY-2");
            licencesInfo.setUidComputer(SharedVariables.getInstance().getUidcomputer());
            licencesInfoDAO.save(licencesInfo);
            // Second run, now with a licence record for this computer; the count must still be 0
            // and no key notified.
            new SchedulerCheckBirthDate().run();
            assertEquals(0, licencesInfoDAO.getLicencesInfo().getNbDoc());
            assertTrue(keys.isEmpty());
        } finally {
            // The observer and the licence record are removed even on failure, so other tests see
            // neither.
            SharedVariables.getInstance().deleteObserver(observer);
            MongoUtil.getAppMongoDatabase().get("LICENCES_INFO").remove();
        }
    }

    private static boolean logged(final ListAppender<ILoggingEvent> pAppender, final String pMessage) {
        // The appender adds under its own lock.
        synchronized (pAppender) {
            return pAppender.list.stream().anyMatch(e -> pMessage.equals(e.getFormattedMessage()));
        }
    }

    @Test
    public void watcherReactsToTheReset() throws Exception {
        // Starts the application so the watcher is running before the notification.
        TestApp.get();
        Logger logger = (Logger) LoggerFactory.getLogger("application");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A ListAppender records events only once started.
        appender.start();
        logger.addAppender(appender);
        try {
            SharedVariables.getInstance().notifyObserversByUs("MAX_NB_DOCUMET_RESET");
            // The watcher reacts asynchronously, so this polls every 100 ms and fails after 10
            // seconds without the message.
            long end = System.currentTimeMillis() + 10000;
            while (!logged(appender, "Max limit document modified in watcher list")) {
                assertTrue("the watcher did not react", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        } finally {
            logger.detachAppender(appender);
        }
    }
}
