package com.drarotro.common.tools.pictures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Picture conversions of the capture: images to PDF, PDF pages to images.
 */
public interface PictConvertEngine {

    /** Resolution of the page previews; page and word boxes are measured in their pixels. */
    int PREVIEW_DPI = 150;

    /** Resolution of the page images given to the OCR, and assumed for scanned images. */
    int OCR_DPI = 300;

    /**
     * Writes a PDF with one page per image of the file (several for a multi-page TIFF), each
     * image taken at OCR_DPI.
     */
    void imageToPdf(File image, File pdf) throws IOException;

    /**
     * Renders one page (0-based) of the document, in colour, at the given resolution.
     */
    BufferedImage renderPage(PDDocument document, int index, int dpi) throws IOException;
}
