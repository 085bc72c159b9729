package com.drarotro.easycapture.core.dao.corporate;

import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Storage of the buyers' third parts.
 */
public interface ThirdPartDAO {

    /**
     * @return the third part, or null when the id is null, empty or unknown
     */
    ThirdPart getById(String pId);

    /**
     * @return the third parts of those buyers of that type, of any type when it is null
     */
    List<ThirdPart> getByBuyers(Collection<String> pBuyerIds, AThirdPart.THIRD_PART_TYPE pType);

    /**
     * @return the third parts of the buyer of that type whose name matches, by name, at most pLimit of them (0: all)
     */
    List<ThirdPart> getByBuyerAndName(String pBuyerId, AThirdPart.THIRD_PART_TYPE pType, Pattern pName, int pSkip, int pLimit);

    /**
     * Inserts the third part when it has no id, which it then gets, else updates it.
     */
    void save(ThirdPart pThirdPart);

    /**
     * @return true when a third part was removed
     */
    boolean remove(String pId);
}
