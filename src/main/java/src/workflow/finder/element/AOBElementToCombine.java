/*
 * Describes one source of alternatives for building index combinations: how many alternatives it
 * holds, how one chosen alternative is appended, and which index IDs and rules it carries.
 */
package src.workflow.finder.element;

import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;

import java.util.List;

public abstract class AOBElementToCombine {

    public abstract int getElementNumber();

    public abstract boolean canBeGenerated();

    /**
     * Appends the alternative at position element to oneCombination, mutating that list.
     */
    public abstract void addElement(List<IndexInfo> oneCombination, int element);

    public abstract List<String> getIndexIDs();

    public abstract List<ARuleIndexExpression> getExpressionRules();

    public abstract List<ARuleIndexZone> getZoneRules();
}
