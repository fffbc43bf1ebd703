/*
 * Stand-in for MuPDF's Cookie: the token passed to MuPDFCore.drawPage. The stand-in renderer
 * reads nothing from it.
 */
package com.artifex.mupdf.fitz;

public class Cookie {
}
