package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

import com.drarotro.common.tools.ocr.abbyy.AbbyyEngine;
import com.drarotro.common.tools.pictures.PictConvertEngine;

import javax.inject.Inject;

/**
 * Recognition through the ABBYY engine, which gives hOCR pages as Tesseract does.
 */
public class ImageInputAbbyyImpl extends ImageInputHocrImpl {

    @Inject
    public ImageInputAbbyyImpl(final AbbyyEngine pAbbyyEngine, final PictConvertEngine pPictConvertEngine) {
        super(pAbbyyEngine, pPictConvertEngine);
    }
}
