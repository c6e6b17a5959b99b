package page.shop;

import page.core.Net;

/**
 * Progress listener for the val$idx-th file of a multi-file download. It updates the shared
 * progress dialog on the UI thread.
 */
class ShichangDetail$2 implements Net.DownloadProgressListener {
    final ShichangDetail this$0;

    final int val$idx;

    public ShichangDetail$2(ShichangDetail this$0, int val$idx) {
        this.this$0 = this$0;
        this.val$idx = val$idx;
    }

    @Override
    public void onProgress(long downloaded, long total) {
       this$0.abortIfPageDead();
        // Checked before posting to skip needless work, and again inside the task because the
        // dialog can be cleared or the download cancelled before it runs.
        if (this$0.progressDialog != null && !this$0.downloadCancelled) {
            this$0.uiPost(() -> {
                if (this$0.progressDialog != null && !this$0.downloadCancelled) {
                    // A total of zero or less means the size is unknown, so only the downloaded
                    // amount is shown. With a known total, 512 of 2048 gives 25%.
                    if (total > 0) {
                        int pct = (int) (downloaded * 100 / total);
                        this$0.progressDialog.setProgress(pct);
                        this$0.progressDialog.setMessage(String.format("正在下载第%d个文件  %s / %s", val$idx, ShichangDetail.formatSize(downloaded), ShichangDetail.formatSize(total)));
                    } else {
                        this$0.progressDialog.setMessage(String.format("正在下载第%d个文件  已下载: %s", val$idx, ShichangDetail.formatSize(downloaded)));
                    }
                }
            });
        }
    }
}
