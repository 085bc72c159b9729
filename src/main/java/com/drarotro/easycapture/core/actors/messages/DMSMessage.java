package com.drarotro.easycapture.core.actors.messages;

/**
 * Message handled by the DMS absorption actor.
 */
public interface DMSMessage {
}
