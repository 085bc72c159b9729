package com.drarotro.easycapture.core.actors;

import akka.actor.UntypedAbstractActor;

import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.logs.Log;

import javax.inject.Inject;

/**
 * Stores the logs that LogService sends, in the order they come. PURGE is answered once every log
 * sent before it is stored.
 */
public class LogActor extends UntypedAbstractActor {

    public static final String PURGE = "PURGE_LOGS";

    private final LogDAO logDAO;

    @Inject
    public LogActor(LogDAO pLogDAO) {
        this.logDAO = pLogDAO;
    }

    @Override
    public void onReceive(Object msg) {
        if (msg instanceof Log) {
            logDAO.save((Log) msg);
        } else if (PURGE.equals(msg)) {
            sender().tell(msg, self());
        }
    }
}
