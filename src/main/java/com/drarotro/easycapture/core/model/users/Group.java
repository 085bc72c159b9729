package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.users.Rights.PageRight;

import java.util.ArrayList;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A group of users; its members get its page rights. Users refer to it by name.
 */
public class Group {

    @MongoId
    @MongoObjectId
    private String id;
    private String name;
    private List<PageRight.PAGE_RIGHT> rights = new ArrayList<>();

    private Group() {
    }

    public Group(String pName, List<PageRight.PAGE_RIGHT> pRights) {
        this.name = pName;
        this.rights = new ArrayList<>(pRights);
    }

    public String getName() {
        return name;
    }

    public List<PageRight.PAGE_RIGHT> getRights() {
        return rights;
    }
}
