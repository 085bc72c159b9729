package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.users.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who brought a document to each state; a state reached again keeps its last user.
 */
public class DocStatesManager {

    private List<DocStateStatus> docStates = new ArrayList<>();

    public void addDocState(final User pUser, final DocumentState pState) {
        addDocState(pUser.getLogin(), pUser.getLogin(), pState);
    }

    public void addDocState(final String pUserId, final String pUserName, final DocumentState pState) {
        docStates.removeIf(s -> s.getDocState() == pState);
        docStates.add(new DocStateStatus(pUserId, pUserName, pState));
    }

    /**
     * @return the record of that state, or null when it was never reached
     */
    public DocStateStatus getByDocState(final DocumentState pState) {
        return docStates.stream().filter(s -> s.getDocState() == pState).findFirst().orElse(null);
    }
}
