/*
 * Stand-in for the bridge's WebView (see README): the host's WebView, whose print renderer is
 * absent under Robolectric, so its print adapter is the stand-in PagePrintAdapter.
 */
package com.getcapacitor;

import android.content.Context;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

public class CapacitorWebView extends WebView {

    public CapacitorWebView(Context context) {
        super(context);
    }

    @Override
    public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PagePrintAdapter(this, documentName);
    }
}
