/*
 * Static path helpers for the download code: the path of an "LMC/" folder under the app's external
 * cache directory, or an empty string when external storage is not mounted, and the last segment
 * of a URL.
 */
package com.lanvalio.webviewdemo;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {


    public static void init() {

    }

    /**
     * 获取外部应用缓存目录
     */
    public static String getExternalCacheDir(Context mContext) {
        if (existSDCard()) {
            // Ends with a separator so callers can append a file name directly; the folder itself
            // is not created here.
            return mContext.getExternalCacheDir()+ File.separator + "LMC/";
        }
        new RuntimeException("sd card未挂载");
        return "";
    }

    /**
     * 判断是否存在sd卡
     */
    private static boolean existSDCard() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * 从url中获取文件名称
     */
    public static String getNameFromUrl(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl))
            return null;
        // Takes the text after the last slash, e.g. "a/b/c.zip" gives "c.zip"; split drops
        // trailing empty strings, so "a/b/" gives "b".
        int index = fileUrl.split("/").length - 1;
        return fileUrl.split("/")[index];
    }
}
