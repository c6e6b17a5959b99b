/*
 * Reports per-file download progress into ShichangDetail's shared dialog, naming the file by its
 * index. Each callback first calls abortIfPageDead, then posts the update through uiPost. The
 * dialog and the cancel flag are checked before posting and again inside the task, because either
 * can change before it runs.
 */
package page.shop;

import page.core.Net;

/**
 * Progress listener for the index-th file of a multi-file download. It updates the shared
 * progress dialog on the UI thread.
 */
class ShichangDetailFileProgress implements Net.DownloadProgressListener {
    final ShichangDetail detail;

    final int index;

    public ShichangDetailFileProgress(ShichangDetail detail, int index) {
        this.detail = detail;
        this.index = index;
    }

    @Override
    public void onProgress(long downloaded, long total) {
       detail.abortIfPageDead();
        if (detail.progressDialog != null && !detail.downloadCancelled) {
            detail.uiPost(() -> {
                if (detail.progressDialog != null && !detail.downloadCancelled) {
                    if (total > 0) {
                        // Long arithmetic before the int cast: 512 of 2048 bytes gives 25; a total
                        // of 0 or less shows only the downloaded size.
                        int pct = (int) (downloaded * 100 / total);
                        detail.progressDialog.setProgress(pct);
                        detail.progressDialog.setMessage(String.format("正在下载第%d个文件  %s / %s", index, ShichangDetail.formatSize(downloaded), ShichangDetail.formatSize(total)));
                    } else {
                        detail.progressDialog.setMessage(String.format("正在下载第%d个文件  已下载: %s", index, ShichangDetail.formatSize(downloaded)));
                    }
                }
            });
        }
    }
}
