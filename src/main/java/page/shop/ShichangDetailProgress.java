package page.shop;

import page.core.Net;

class ShichangDetail$3 implements Net.DownloadProgressListener {
    final ShichangDetail this$0;

    public ShichangDetail$3(ShichangDetail this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onProgress(long downloaded, long total) {
        this$0.abortIfPageDead();
        // With an unknown total there is no update at all. The percentage is computed here, off
        // the UI thread, in long arithmetic before the int cast.
        if (this$0.progressDialog != null && !this$0.downloadCancelled && total > 0) {
            int pct = (int) (downloaded * 100 / total);
            this$0.uiPost(() -> {
                if (this$0.progressDialog != null && !this$0.downloadCancelled) {
                    this$0.progressDialog.setProgress(pct);
                    this$0.progressDialog.setMessage(String.format("已下载: %s / %s", ShichangDetail.formatSize(downloaded), ShichangDetail.formatSize(total)));
                }
            });
        }
    }
}
