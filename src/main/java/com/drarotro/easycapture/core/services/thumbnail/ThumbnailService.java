package com.drarotro.easycapture.core.services.thumbnail;

import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Page previews: one PNG per page at PREVIEW_DPI, stored by file id and 0-based page index.
 */
public class ThumbnailService {

    private final DocumentImageDao documentImageDao;

    private final PictConvertEngine pictConvertEngine;

    @Inject
    public ThumbnailService(final DocumentImageDao pDocumentImageDao, final PictConvertEngine pPictConvertEngine) {
        this.documentImageDao = pDocumentImageDao;
        this.pictConvertEngine = pPictConvertEngine;
    }

    /**
     * Stores the previews of the first nbPage pages of the PDF under the file id, replacing those
     * already there.
     *
     * @return true when all nbPage previews are stored, so the PDF is no longer needed for them
     */
    public boolean generatePreviews(final File pPdf, final int pNbPage, final String pFileId) throws IOException {
        int stored = 0;
        try (PDDocument document = PDDocument.load(pPdf)) {
            for (int i = 0; i < pNbPage && i < document.getNumberOfPages(); i++) {
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(pictConvertEngine.renderPage(document, i, PictConvertEngine.PREVIEW_DPI), "png", png);
                final DocumentFileInfo info = new DocumentFileInfo(pFileId + "_" + i + ".png", png.size());
                info.setContentType("image/png");
                documentImageDao.save(info, new ByteArrayInputStream(png.toByteArray()), pFileId, i);
                stored++;
            }
        }
        return stored == pNbPage;
    }
}
