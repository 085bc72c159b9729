/*
 * Converts scanned images into a PDF whose page sizes keep the OCR resolution, and renders PDF
 * pages back to RGB images with PDFBox. imageToPdf reads every frame of the file with the first
 * ImageIO reader found, and saves the document only after all frames have been added.
 */
package com.drarotro.common.tools.pictures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Conversions with ImageIO and PDFBox.
 */
public class PictConvertEngineImpl implements PictConvertEngine {

    @Override
    public void imageToPdf(final File pImage, final File pPdf) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(pImage); PDDocument document = new PDDocument()) {
            // createImageInputStream returns null when no stream provider fits the file, so a null
            // stream and a stream with no reader both end in the same IOException.
            final Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("Not a readable image: " + pImage.getName());
            }
            final ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                // PDF units are 1/72 inch, so at 300 dpi a pixel is 0.24 point: a 2480 x 3508
                // pixel scan gives a 595.2 x 841.92 point page, which is A4.
                final float scale = 72f / OCR_DPI;
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    final BufferedImage image = reader.read(i);
                    final PDPage page = new PDPage(
                            new PDRectangle(image.getWidth() * scale, image.getHeight() * scale));
                    document.addPage(page);
                    // The pixels are stored losslessly.
                    final PDImageXObject xObject = LosslessFactory.createFromImage(document, image);
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.drawImage(xObject, 0, 0, image.getWidth() * scale, image.getHeight() * scale);
                    }
                }
            } finally {
                reader.dispose();
            }
            document.save(pPdf);
        }
    }

    @Override
    public BufferedImage renderPage(final PDDocument pDocument, final int pIndex, final int pDpi) throws IOException {
        // PDFBox scales by pDpi / 72, so at PREVIEW_DPI a 595-point-wide page comes out about 1240
        // pixels wide; pIndex is 0-based.
        return new PDFRenderer(pDocument).renderImageWithDPI(pIndex, pDpi, ImageType.RGB);
    }
}
