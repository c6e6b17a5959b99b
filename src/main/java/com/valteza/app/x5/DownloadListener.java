package com.valteza.app.x5;

/**
 *  DEMO:
 *      mWebView.setDownloadListener(new com.valteza.app.x5.DownloadListener() {
 *           public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
 *               Intent intent = new Intent(Intent.ACTION_VIEW);
 *               intent.setData(Uri.parse(url));
 *               startActivity(intent);
 *            }
 *      });
 */
public interface DownloadListener extends android.webkit.DownloadListener{}
