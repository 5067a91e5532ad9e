/*
 * Passes WebView downloads to the system DownloadManager. It copies the WebView cookie and user
 * agent onto the request so the server sees the same session, names the file with
 * URLUtil.guessFileName, saves it in the public Downloads folder, shows a notification when done,
 * and shows a toast. If any step throws, the URL is opened with an ACTION_VIEW intent, and a
 * failure there is ignored.
 */
package com.rentatia.magi;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

/** Descargas del WebView -> carpeta Downloads del sistema, con aviso. */
class Downloads implements DownloadListener {
    final MainActivity activity;
    Downloads(MainActivity a) { activity = a; }

    @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // Cookies come from the WebView's own store for this URL, so a download behind a login
            // carries the page's session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            if (ua != null) r.addRequestHeader("User-Agent", ua);
            if (mime != null) r.setMimeType(mime);
            String nombre = URLUtil.guessFileName(url, cd, mime);
            r.setTitle(nombre);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The guessed name is also the file name; guessFileName uses the Content-Disposition
            // header first, then the URL and MIME type.
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(activity, "MAGI · descargando en Descargas", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // This also covers an unparsable URL or a missing download service; the URL is then
            // offered to another app.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignore) { }
        }
    }
}
