/*
 * Stand-in for MuPDF's MuPDFCore: opens a PDF file and renders its pages with Apache PDFBox.
 * Page sizes are in points, as the page is shown (rotation applied).
 */
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MuPDFCore {
    private final PDDocument m_document;
    private final PDFRenderer m_renderer;

    public MuPDFCore(String path) throws IOException {
        m_document = PDDocument.load(new File(path));
        m_renderer = new PDFRenderer(m_document);
    }

    public int countPages() {
        return m_document.getNumberOfPages();
    }

    public PointF getPageSize(int page) {
        PDPage pdPage = m_document.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) return new PointF(box.getHeight(), box.getWidth());
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH pixels and copies the patch of that image at
     * (patchX, patchY), patchW x patchH pixels, into bm from its top left corner.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) throws IOException {
        PointF size = getPageSize(page);

        BufferedImage image = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page area with the background colour before drawing.
        graphics.setBackground(Color.WHITE);
        m_renderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        graphics.dispose();

        int[] pixels = image.getRGB(patchX, patchY, patchW, patchH, null, 0, patchW);
        bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    public void onDestroy() {
        try {
            m_document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
