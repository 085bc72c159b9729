package com.drarotro.easycapture.core.services.logs;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.drarotro.easycapture.core.actors.LogActor;
import com.drarotro.easycapture.core.model.logs.Log;

import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Named;

import play.Logger;

/**
 * Hands logs to LogActor, which stores them, so that no caller waits for the database.
 */
public class LogService {

    private static final Duration PURGE_TIMEOUT = Duration.ofSeconds(10);

    private final ActorRef logActor;

    @Inject
    public LogService(@Named("LogActor") ActorRef pLogActor) {
        this.logActor = pLogActor;
    }

    public void sendAddLog(Log pLog) {
        logActor.tell(pLog, ActorRef.noSender());
    }

    /**
     * Waits until every log sent before this call is stored, so that none is lost when the server stops.
     */
    public void purgeLogService() {
        try {
            Patterns.ask(logActor, LogActor.PURGE, PURGE_TIMEOUT).toCompletableFuture().get();
        } catch (Exception e) {
            Logger.error("Logs may not all be stored", e);
        }
    }
}
