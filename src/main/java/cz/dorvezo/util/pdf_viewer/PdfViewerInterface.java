package cz.dorvezo.util.pdf_viewer;

/**
 * A PDF shown in a view; released when another document replaces it.
 */
public interface PdfViewerInterface {
    /**
     * Stops any loading still running and frees the rendered pages.
     */
    void release();
}
