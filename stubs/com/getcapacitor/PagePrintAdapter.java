/*
 * Stand-in for the WebView's print renderer (see README), which Robolectric lacks. It reads the
 * page that the WebView loaded, lays its text out on pages of the media size it is given and
 * writes a PDF itself (PdfDocument writes nothing under Robolectric): Adobe's STSong-Light CJK
 * font, no images or styles, with the job name as its title. Success and failure go to the adapter's callbacks.
 */
package com.getcapacitor;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class PagePrintAdapter extends PrintDocumentAdapter {

    private static final float MARGIN = 36f, FONT = 12f, LEADING = 18f;

    private final WebView webView;
    private final String jobName;
    private float width, height;
    private final List<List<String>> pages = new ArrayList<>();

    PagePrintAdapter(WebView webView, String jobName) {
        this.webView = webView;
        this.jobName = jobName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        PrintAttributes.MediaSize media = newAttributes.getMediaSize();
        if (media == null) { callback.onLayoutFailed("no media size"); return; }
        String text;
        try {
            text = pageText();
        } catch (IOException e) {
            callback.onLayoutFailed("cannot read " + webView.getUrl() + ": " + e.getMessage());
            return;
        }
        width = media.getWidthMils() * 72f / 1000f;
        height = media.getHeightMils() * 72f / 1000f;
        // Every character is counted a full FONT wide, so on US Letter (8500 mils, 612 pt) a line
        // holds (612-72)/12 = 45 of them; the WebView's renderer instead lays text out by the
        // page's CSS and real glyph widths.
        int perLine = Math.max(1, (int) ((width - 2 * MARGIN) / FONT));
        int perPage = Math.max(1, (int) ((height - 2 * MARGIN) / LEADING));
        pages.clear();
        List<String> page = new ArrayList<>();
        for (String line : text.split("\n")) {
            for (int i = 0; i == 0 || i < line.length(); i += perLine) {
                if (page.size() == perPage) { pages.add(page); page = new ArrayList<>(); }
                page.add(line.substring(i, Math.min(line.length(), i + perLine)));
            }
        }
        pages.add(page);
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName + ".pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pages.size()).build(), true);
    }

    /** The visible text of the loaded page, one line per block. */
    private String pageText() throws IOException {
        Uri uri = Uri.parse(webView.getUrl());
        String path = uri.getPath();
        byte[] html;
        try (InputStream in = path.startsWith("/android_asset/")
                ? webView.getContext().getAssets().open(path.substring("/android_asset/".length()))
                : new FileInputStream(path)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            html = buf.toByteArray();
        }
        String text = new String(html, StandardCharsets.UTF_8)
            .replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "")
            .replaceAll("(?i)<(br|/p|/div|/h[1-6]|/li|/tr)\\b[^>]*>", "\n")
            .replaceAll("<[^>]*>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n")) {
            String t = line.trim().replaceAll("\\s+", " ");
            if (!t.isEmpty()) out.append(t).append('\n');
        }
        return out.toString().trim();
    }

    /**
     * Every laid-out page is written and reported whatever pageRanges asks for, whereas the print
     * framework's contract has onWrite write the requested ranges; cancellationSignal is likewise
     * ignored.
     */
    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try {
            FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
            out.write(pdf());
            out.flush();
            callback.onWriteFinished(new PageRange[]{new PageRange(0, pages.size() - 1)});
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        }
    }

    /**
     * Objects 1-5 are catalog, page tree and font; each page then takes a page and a content
     * object, and the document info comes last.
     */
    private byte[] pdf() {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(6 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H"
            + " /DescendantFonts [4 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
            + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >>"
            + " /FontDescriptor 5 0 R >>");
        objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [0 -200 1000 900]"
            + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder content = new StringBuilder("BT /F1 " + FONT + " Tf " + LEADING + " TL "
                + MARGIN + " " + (height - MARGIN - FONT) + " Td\n");
            for (String line : pages.get(i)) {
                content.append(hex(line)).append(" Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (7 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        objects.add("<< /Title <FEFF" + hex(jobName).substring(1) + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
            .append(" /Root 1 0 R /Info ").append(objects.size())
            .append(" 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A PDF hex string of the text's UTF-16 code units. */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder("<");
        for (char c : text.toCharArray()) out.append(String.format("%04X", (int) c));
        return out.append('>').toString();
    }
}
