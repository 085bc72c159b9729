package models.request;

import org.bson.types.ObjectId;

import play.mvc.PathBindable;

/**
 * A Mongo object id taken from a URL path segment; a segment that is no object id is refused.
 */
public class OBObjectID implements PathBindable<OBObjectID> {

    private String id;

    @Override
    public OBObjectID bind(final String pKey, final String pTxt) {
        if (!ObjectId.isValid(pTxt)) {
            throw new IllegalArgumentException("'" + pTxt + "' is not a valid id for " + pKey);
        }
        OBObjectID objectID = new OBObjectID();
        objectID.id = pTxt;
        return objectID;
    }

    @Override
    public String unbind(final String pKey) {
        return id;
    }

    @Override
    public String javascriptUnbind() {
        return "function(k,v){return v}";
    }

    public String getId() {
        return id;
    }
}
