/*
 * Adapts the print adapter's abstract layout and write result callbacks to two plain interfaces.
 * Callers supply an anonymous interface implementation, and each callback method is passed
 * unchanged to the matching interface method.
 */
package android.print;

/** Helper to create PrintDocumentAdapter callbacks from plain interfaces. */
public final class PrintCallbacks {
    public interface WriteCb {
        void onFinished(PageRange[] pages);
        void onFailed(CharSequence error);
        void onCancelled();
    }

    /**
     * Each of the three write outcomes maps one-to-one onto WriteCb, with nothing filtered or
     * reordered.
     */
    public static PrintDocumentAdapter.WriteResultCallback write(final WriteCb cb) {
        return new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) { cb.onFinished(pages); }
            @Override public void onWriteFailed(CharSequence error) { cb.onFailed(error); }
            @Override public void onWriteCancelled() { cb.onCancelled(); }
        };
    }

    public interface LayoutCb {
        void onFinished(PrintDocumentInfo info, boolean changed);
        void onFailed(CharSequence error);
    }

    /**
     * Layout has only success and failure paths, and the changed flag is passed through untouched.
     */
    public static PrintDocumentAdapter.LayoutResultCallback layout(final LayoutCb cb) {
        return new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { cb.onFinished(info, changed); }
            @Override public void onLayoutFailed(CharSequence error) { cb.onFailed(error); }
        };
    }

    private PrintCallbacks() {}
}
