package src.workflow;

import com.drarotro.easycapture.core.model.bean.DocumentBean;

/**
 * Processes one captured document; the flags only widen what the implementation does, they never
 * skip its final save.
 */
public interface BeanWorkflow {
    /**
     *
     * @param doc (the document to process)
     * @param needCheckDuplicate (true if you have to check duplicate)
     * @param forceIndexInterpretation (indicate the interpretation must be force)
     */
	void apply(DocumentBean doc, boolean needCheckDuplicate, boolean forceIndexInterpretation);
}
