package com.drarotro.easycapture.core.configuration;

import java.util.Collections;

import javax.inject.Inject;

import play.i18n.Messages;
import play.i18n.MessagesApi;

/**
 * Texts of the application's message bundle (conf/messages), in the default language.
 */
public class MessagesI18n {

    private final Messages messages;

    @Inject
    public MessagesI18n(final MessagesApi pMessagesApi) {
        this.messages = pMessagesApi.preferred(Collections.emptyList());
    }

    /** @return the text, or the key itself when the bundle has none */
    public String getMessage(final String pKey) {
        return messages.at(pKey);
    }
}
