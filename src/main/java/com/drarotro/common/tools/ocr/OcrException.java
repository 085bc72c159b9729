package com.drarotro.common.tools.ocr;

import java.io.IOException;

/**
 * A failed recognition; the capture retries the document.
 */
public class OcrException extends IOException {

    public OcrException(final String pMessage) {
        super(pMessage);
    }

    public OcrException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}
