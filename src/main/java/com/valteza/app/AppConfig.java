/*
 * Keeps app-wide static values, such as the version string, package name, data directory and
 * download manager handle, plus helpers for edge-to-edge layout. getDirFileData caches its path on
 * first call. EdgeToEdgeEnable and setOnApplyWindowInsetsListener3 act only when Aid_UIOperating
 * reports a target SDK of 35 or higher. In that case the listener pads a view so content clears
 * the system bars and keyboard.
 */
package com.valteza.app;

import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupCompat;
import androidx.core.view.WindowInsetsCompat;

import com.h.y.tool.Aid_UIOperating;
import com.h.y.tool.downloadmanager.DownloadInit;

public class AppConfig
{
    public static String MODEL = android.os.Build.MODEL;
    /**
     * 现在版本
     */
    public static String AppVersion;
    static
    {
        AppVersion = "1.9";
    }
    /**
     * 软件工程包名
     */
    public static String ProjectPackageName;
    /***
     * 应用私有文件目录路径(以/结尾)
     */
    private static String DirFileData;
    /**
     * 存放读取基本数据byte[]
     */
    public static byte[] srcBYTE;
    /**
     * 存放IMEI
     */
    public static String IMEI;
    /**
     * 下载管理者
     */
    public static DownloadInit dlit;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS=60542;
    public AppConfig()
    {

    }
    /**
     * (初始化及保存变量)
     * @param ctx
     * @return
     */
    public static String getDirFileData(Context ctx)
    {
        // The first Context passed fixes the cached path, and later calls return it regardless of
        // their argument.
        if (DirFileData == null)
        {
            DirFileData = ctx.getFilesDir().getPath() + "/";
        }
        return DirFileData;
    }
    /**
     * targetSdkVersion 35+启用全面屏
     * @param ctx
     */
    public static void EdgeToEdgeEnable(final ComponentActivity ctx){
        if(Aid_UIOperating.getTargetSdkVersion(ctx)>=35){
            EdgeToEdge.enable(ctx);
        }
    }
    /**
     * targetSdkVersion 35+启用底部导航栏要求适配
     * @param m
     * @param view
     */
    public static void setOnApplyWindowInsetsListener3(final Context m, final View view){
        if(view!=null && Aid_UIOperating.getTargetSdkVersion(m)>=35){
            //针对EdgeToEdge特性适配布局
            ViewGroupCompat.installCompatInsetsDispatch(view);
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());//状态栏+导航栏
                Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());//键盘处理
                // Top padding always clears the status bar, and left and right are zero. With the
                // keyboard shown and insets top 80, bar bottom 48, IME bottom 900, padding becomes
                // (0, 80, 0, 900); without it, (0, 80, 0, 48).
                if (windowInsets.isVisible(WindowInsetsCompat.Type.ime()))
                    v.setPadding(0, systemBars.top, 0, ime.bottom);
                else
                    v.setPadding(0, systemBars.top, 0, systemBars.bottom);
                // Passes the insets to the view's default handling rather than consuming them
                // here.
                return ViewCompat.onApplyWindowInsets(v, windowInsets);
            });
        }
    }

}
