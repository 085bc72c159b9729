package com.drarotro.easycapture.core.services.db;

import akka.actor.ActorRef;

import com.drarotro.common.utils.Configuration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Starts database exports, which DBActor runs, and keeps the state of the last one.
 */
public class DbService {

    public enum STATE {
        NONE, RUNNING, DONE, FAILED
    }

    /**
     * State of an export: collections written out of the total, and the folder they go to.
     */
    public static final class ExportStatus {
        private final STATE state;
        private final int done;
        private final int total;
        private final String folder;

        public ExportStatus(STATE pState, int pDone, int pTotal, String pFolder) {
            this.state = pState;
            this.done = pDone;
            this.total = pTotal;
            this.folder = pFolder;
        }

        public STATE getState() {
            return state;
        }

        public int getDone() {
            return done;
        }

        public int getTotal() {
            return total;
        }

        public String getFolder() {
            return folder;
        }
    }

    private final ActorRef dbActor;
    private final Configuration conf;
    private volatile ExportStatus exportStatus = new ExportStatus(STATE.NONE, 0, 0, null);

    @Inject
    public DbService(@Named("DBActor") ActorRef pDbActor, Configuration pConfiguration) {
        this.dbActor = pDbActor;
        this.conf = pConfiguration;
    }

    /**
     * Starts an export into a new folder under tools.data.export.folder (the temp folder by default).
     *
     * @return false when an export is already running
     */
    public synchronized boolean exportDb() {
        if (exportStatus.getState() == STATE.RUNNING) {
            return false;
        }
        String base = conf.getString("tools.data.export.folder");
        File folder = new File(base != null ? base : System.getProperty("java.io.tmpdir"),
                "export_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
        exportStatus = new ExportStatus(STATE.RUNNING, 0, 0, folder.getAbsolutePath());
        dbActor.tell(folder, ActorRef.noSender());
        return true;
    }

    public ExportStatus getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(ExportStatus pExportStatus) {
        this.exportStatus = pExportStatus;
    }
}
