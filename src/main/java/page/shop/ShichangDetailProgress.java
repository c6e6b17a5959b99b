/*
 * Reports single-download progress into ShichangDetail's dialog through uiPost, calling
 * abortIfPageDead first on each callback.
 */
package page.shop;

import page.core.Net;

class ShichangDetailProgress implements Net.DownloadProgressListener {
    final ShichangDetail detail;

    public ShichangDetailProgress(ShichangDetail detail) {
        this.detail = detail;
    }

    @Override
    public void onProgress(long downloaded, long total) {
        detail.abortIfPageDead();
        // Unlike the per-file listener, an unknown total (0 or less) posts no update; the
        // percentage is computed before posting, so 300 of 1200 gives 25.
        if (detail.progressDialog != null && !detail.downloadCancelled && total > 0) {
            int pct = (int) (downloaded * 100 / total);
            detail.uiPost(() -> {
                if (detail.progressDialog != null && !detail.downloadCancelled) {
                    detail.progressDialog.setProgress(pct);
                    detail.progressDialog.setMessage(String.format("已下载: %s / %s", ShichangDetail.formatSize(downloaded), ShichangDetail.formatSize(total)));
                }
            });
        }
    }
}
