/*
 * Shows a PDF from a URL in a web view. loadPdf does its work on the executor: it downloads into a
 * temporary cache file, renders each page to a PNG of the requested width, and embeds all the PNGs
 * as base64 images in one HTML page. It then deletes the file and posts a step to the main thread
 * that loads the page and tells the listener. release sets a volatile flag that the download loop,
 * the page loop and the posted step each check, so late work stops or is dropped.
 */
package cz.dorvezo.util.pdf_viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Size;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Shows a PDF from a URL in a web view: the file is downloaded, each page is rendered to an
 * image of the given width, and the pages are loaded into the web view as one HTML page.
 */
public final class PdfViewer implements PdfViewerInterface {
    private static final Log LOG = new Log(PdfViewer.class);

    /**
     * Told on the main thread when the document has been shown or could not be.
     */
    public interface OnPdfRenderListener {
        void onPdfRendered(boolean success);
    }

    private final WebView mWebView;
    private final Size mSize;
    private final Executor mExecutor;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Never cleared once set, so a released viewer cannot show a document again.
     */
    private volatile boolean mReleased;
    @Nullable
    private OnPdfRenderListener mListener;

    private PdfViewer(WebView webView, Size size, Executor executor) {
        mWebView = webView;
        mSize = size;
        mExecutor = executor;
    }

    /**
     * @param executor runs the download and the rendering; null runs them on a new thread
     */
    public static PdfViewer create(WebView webView, Size size, @Nullable Executor executor) {
        // The default starts a new thread for each loadPdf call, so two loads may run at once and
        // finish in either order.
        return new PdfViewer(webView, size, executor != null ? executor : command -> new Thread(command, "PdfViewer").start());
    }

    public void setListener(@Nullable OnPdfRenderListener listener) {
        mListener = listener;
    }

    /**
     * Each call is a separate load, and the listener hears once per call unless the viewer is
     * released first.
     */
    public void loadPdf(String url) {
        mExecutor.execute(() -> {
            String html = null;
            File file = null;
            try {
                file = File.createTempFile("viewer", ".pdf", mWebView.getContext().getCacheDir());
                download(url, file);
                html = render(file);
            } catch (IOException | RuntimeException e) {
                LOG.warning("Cannot show PDF %s: %s", url, e.toString());
            } finally {
                // If the file cannot be deleted now, it is only marked for deletion when the VM
                // exits.
                if (file != null && !file.delete())
                    file.deleteOnExit();
            }
            // Stays null on any failure, which makes the main-thread step skip loading and report
            // false.
            final String page = html;
            mHandler.post(() -> {
                // A release made after the work finished still drops the result here.
                if (mReleased)
                    return;
                if (page != null)
                    mWebView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
                if (mListener != null)
                    mListener.onPdfRendered(page != null);
            });
        });
    }

    @Override
    public void release() {
        mReleased = true;
        mListener = null;
    }

    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws for HTTP error statuses of 400 and up, so an error page is never
        // saved as a PDF.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked per 8 KiB chunk; the thrown IOException is handled in loadPdf like any
                // other failure.
                if (mReleased)
                    throw new IOException("released");
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
    }

    private String render(File file) throws IOException {
        // The grey shows through the 4-pixel gap below each page image.
        StringBuilder html = new StringBuilder("<html><body style=\"margin:0;background:#888\">");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            // Math.max keeps a zero width from reaching createBitmap, which would throw.
            int width = Math.max(1, mSize.getWidth());
            for (int i = 0; i < renderer.getPageCount() && !mReleased; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Keeps the page's aspect ratio: a 612 by 792 page at width 1080 gives
                    // round(1080 * 792 / 612) = 1398 pixels.
                    int height = Math.max(1, Math.round((float) width * page.getHeight() / Math.max(1, page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // render draws only the page content, so without this fill the unpainted areas
                    // would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    // Freed at once, so only one page bitmap is held at a time.
                    bitmap.recycle();
                    // NO_WRAP keeps the base64 on one line inside the data URI.
                    html.append("<img style=\"width:100%;display:block;margin-bottom:4px\" src=\"data:image/png;base64,")
                            .append(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
                            .append("\"/>");
                }
            }
        }
        // A document with no pages still gives an empty page, which counts as success.
        return html.append("</body></html>").toString();
    }
}
