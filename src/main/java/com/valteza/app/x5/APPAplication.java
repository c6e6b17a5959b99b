/*
 * At startup, applies dynamic colours, reads manifest meta-data to decide whether to start log
 * collection and crash logging, and then initialises talmeto.ImageCacheUtil with the cache
 * directory. The static isSsl flag is read by WebView.OnReceivedSslError.
 */
package com.valteza.app.x5;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.material.color.DynamicColors;
import com.h.y.tool.Aid_CrashHandler;
import com.h.y.tool.Aid_Logcat;

public class APPAplication extends Application {
    public static boolean isSsl=false;//是否忽略SSL证书错误
    public static Aid_CrashHandler achr;//错误日志
    public static Aid_Logcat alt;//日志收集
    @Override
    public void onCreate() {
        DynamicColors.applyToActivitiesIfAvailable(this);
        // Create runs before super.onCreate, so the logging objects already exist at that point.
        Create(this);
        super.onCreate();
        talmeto.ImageCacheUtil.initialize(getCacheDir());
    }
    public static void Create(Application x) {
        try {
            ApplicationInfo app = x.getPackageManager().getApplicationInfo(x.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null) {
                Bundle b = app.metaData;
                // Only the exact value shi enables a feature; a missing key leaves the field null.
                if ("shi".equals(b.getString("i_app_logOutput"))) {
                    alt=new Aid_Logcat(x);
                }
                if ("shi".equals(b.getString("i_app_errLogOutput"))) {
                    achr = Aid_CrashHandler.getInstance();
                    achr.init(x);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
