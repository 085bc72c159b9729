/*
 * Turns a PDF or image file into recognised pages of an RDocument. apply makes a temp working PDF,
 * copying the input when its head holds a PDF signature and converting it otherwise, then loads it
 * with PDFBox and passes each page to recognizePage. recognizePage renders the page to a temp PNG
 * and has the OCR engine return hOCR. parseHocr reads that hOCR into lines and words, and bbox
 * scales each box from OCR_DPI to PREVIEW_DPI. The working PDF is deleted on failure; on success
 * OCRParams decides whether the document keeps it.
 */
package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.model.exceptions.OBCryptedFileException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Recognition through an OCR engine that gives hOCR. The input becomes a working PDF; each of its
 * pages is rendered at OCR_DPI, recognised, and its boxes scaled to the preview resolution, so
 * that words and previews share one pixel space. Each call works on its own temp files.
 */
public class ImageInputHocrImpl implements ImageInput {

    /**
     * Matches the bbox property of an hOCR title attribute: left, top, right, bottom in pixels,
     * minus signs accepted.
     */
    private static final Pattern BBOX = Pattern.compile("bbox (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)");

    /**
     * An element of any of these classes opens a new line; the words after it in document order go
     * into that line.
     */
    private static final List<String> LINE_CLASSES = Arrays.asList("ocr_line", "ocr_header", "ocr_caption",
            "ocr_textfloat");

    private final OcrEngine ocrEngine;

    private final PictConvertEngine pictConvertEngine;

    @Inject
    public ImageInputHocrImpl(final OcrEngine pOcrEngine, final PictConvertEngine pPictConvertEngine) {
        this.ocrEngine = pOcrEngine;
        this.pictConvertEngine = pPictConvertEngine;
    }

    @Override
    public RDocument apply(final File pInput, final RDocument pDocument) throws IOException, OBException {
        return apply(pInput, pDocument, new OCRParams(true));
    }

    @Override
    public RDocument apply(final File pInput, final RDocument pDocument, final OCRParams pParams)
            throws IOException, OBException {
        // Every later step reads this file, and each failure path below deletes it.
        final File pdf = OBFileUtil.createFileInTempFolder("ocr_", ".pdf");
        try {
            // Chosen by content, so a PDF with an image extension is copied as is.
            if (isPdf(pInput)) {
                FileUtils.copyFile(pInput, pdf);
            } else {
                pictConvertEngine.imageToPdf(pInput, pdf);
            }
            try (PDDocument document = PDDocument.load(pdf)) {
                if (document.isEncrypted()) {
                    // Refused before any page is read; the catch below then deletes the working
                    // PDF.
                    throw new OBCryptedFileException("PDF File is encrypted");
                }
                // Pages are added as they are recognised, so a failure on page 3 leaves pages 1
                // and 2 already in the document.
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    final RPage page = recognizePage(document, i);
                    if (i == 0) {
                        pDocument.setRectangle(page.getRectangle());
                    }
                    pDocument.addNewRPage(page);
                }
                // Reached only when every page was recognised.
                pDocument.setNbPage(document.getNumberOfPages());
            }
        } catch (final InvalidPasswordException e) {
            // InvalidPasswordException extends IOException, so it has to be caught before the
            // multi-catch below.
            pdf.delete();
            throw new OBCryptedFileException("PDF File is password protected", e);
        } catch (final IOException | OBException | RuntimeException e) {
            pdf.delete();
            throw e;
        }
        // With generatePDF the document owns the working PDF and it is not deleted here.
        if (pParams.isGeneratePDF()) {
            pDocument.setPDF(pdf);
        } else {
            pdf.delete();
        }
        return pDocument;
    }

    /**
     * A PDF is told by its content, whatever the file name.
     */
    private static boolean isPdf(final File pFile) throws IOException {
        // The signature is searched in the first 1024 bytes, not only at offset 0.
        final byte[] head = new byte[1024];
        try (InputStream in = new FileInputStream(pFile)) {
            // One read may return fewer bytes than the buffer holds; an empty file gives -1 and
            // counts as not a PDF.
            final int read = in.read(head);
            // ISO-8859-1 maps each byte to one char, so any bytes convert without error.
            return read > 0 && new String(head, 0, read, StandardCharsets.ISO_8859_1).contains("%PDF-");
        }
    }

    private RPage recognizePage(final PDDocument pDocument, final int pIndex) throws IOException {
        final File png = OBFileUtil.createFileInTempFolder("ocr_page_", ".png");
        try {
            // The renderer and the engine get the same OCR_DPI, so hOCR coordinates are pixels at
            // that resolution.
            ImageIO.write(pictConvertEngine.renderPage(pDocument, pIndex, PictConvertEngine.OCR_DPI), "png", png);
            return parseHocr(ocrEngine.recognize(png, PictConvertEngine.OCR_DPI), pIndex + 1);
        } finally {
            // Removed whether recognition succeeded or failed.
            png.delete();
        }
    }

    /**
     * Reads the page box, the lines and their words of one hOCR page into an RPage.
     */
    private static RPage parseHocr(final String pHocr, final int pNumPage) throws OcrException {
        final NodeList elements;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keeps the parser from loading an external DTD named in the hOCR DOCTYPE.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final Document xml = factory.newDocumentBuilder().parse(new InputSource(new StringReader(pHocr)));
            // All elements in document order, so each word comes after the line holding it.
            elements = xml.getElementsByTagName("*");
        } catch (final Exception e) {
            throw new OcrException("Unreadable hOCR of page " + pNumPage, e);
        }
        // The cast keeps the ratio fractional; integer division would give 0 whenever PREVIEW_DPI
        // is below OCR_DPI.
        final double scale = (double) PictConvertEngine.PREVIEW_DPI / PictConvertEngine.OCR_DPI;
        // Stays empty when the hOCR has no ocr_page element.
        Rectangle pageRectangle = new Rectangle();
        final List<RLine> lines = new ArrayList<>();
        RLine line = null;
        for (int i = 0; i < elements.getLength(); i++) {
            final Element element = (Element) elements.item(i);
            final String type = element.getAttribute("class");
            if ("ocr_page".equals(type)) {
                pageRectangle = bbox(element, scale);
            } else if (LINE_CLASSES.contains(type)) {
                line = new RLine(bbox(element, scale), new ArrayList<>());
                lines.add(line);
            } else if ("ocrx_word".equals(type) && line != null) {
                final String text = element.getTextContent().trim();
                if (!text.isEmpty()) {
                    line.getElement().add(new RWord(text, bbox(element, scale)));
                }
            }
        }
        // Lines left without words are dropped, so the page text has no empty lines.
        lines.removeIf(l -> l.getElement().isEmpty());
        final String text = lines.stream().map(RLine::text).collect(Collectors.joining("\n"));
        // The last argument is the zero-based page index.
        return new RPage(pNumPage, pageRectangle, lines, text, pNumPage - 1);
    }

    private static Rectangle bbox(final Element pElement, final double pScale) {
        final Matcher matcher = BBOX.matcher(pElement.getAttribute("title"));
        if (!matcher.find()) {
            return new Rectangle();
        }
        final double x0 = Double.parseDouble(matcher.group(1));
        final double y0 = Double.parseDouble(matcher.group(2));
        final double x1 = Double.parseDouble(matcher.group(3));
        final double y1 = Double.parseDouble(matcher.group(4));
        // With title "bbox 100 200 400 260" and a scale of 0.5 this gives x 50, y 100, width 150,
        // height 30.
        return new Rectangle(x0 * pScale, y0 * pScale, (x1 - x0) * pScale, (y1 - y0) * pScale);
    }

    /**
     * Nothing to drop: each recognition keeps its state in its own temp files.
     */
    @Override
    public void reset() {
    }
}
