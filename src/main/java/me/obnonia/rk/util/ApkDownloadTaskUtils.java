/*
 * Downloads an update APK in the background into the app's external files apk folder and gives the
 * listener an install Intent for it. The constructor accepts only the "home" purpose and throws
 * for any other. doInBackground starts ApkDownloadUtils and always returns null, so results reach
 * the listener through direct success and failure callbacks, not onPostExecute. Progress is sent
 * through publishProgress and delivered in onProgressUpdate. cancelInstall forwards a cancel to
 * the downloader once one exists.
 */
package me.obnonia.rk.util;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.File;

import me.obnonia.rk.baseapp.BaseApplication;

public class ApkDownloadTaskUtils extends AsyncTask<String, Integer, File> {


  public interface ProgressListener {

    void onProgress(int progress);

    void onSuccess(Intent intent);

    void onFail();

    void onFilePath(String path, String packageName);
  }
  private ApkDownloadUtils apkDownloadUtil;
  private String url;
  /**
   * Read at each callback, so events that happen before setProgressListener is called are dropped.
   */
  private ProgressListener progressListener;

  public ApkDownloadTaskUtils(String url, String purpose) {
    this.url = url;

    // Any other purpose, including null, throws before the task can run.
    if (!"home".equals(purpose)) {
      throw new IllegalArgumentException("Only APK updates may use this downloader");
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected File doInBackground(String... params) {


    // Builds the target folder as the external files root plus "apk" and a trailing separator, for
    // example ".../files/apk/".
    String path = BaseApplication.getInstance().getExternalFilesDir("") + File.separator + "apk" + File.separator;

    apkDownloadUtil = new ApkDownloadUtils();
    String name = apkDownloadUtil.getNameFromUrl(url);
    apkDownloadUtil.download(url, path,name,new ApkDownloadUtils.OnDownloadListener() {

      @Override
      public void onDownloadSuccess(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The authority must match a FileProvider declared for the app, and the file is rebuilt
        // from the same folder and URL-derived name used for the download.
        Uri uri = FileProvider.getUriForFile(BaseApplication.getInstance(),
                "me.obnonia.rk.fileprovider",
                new File(path,apkDownloadUtil.getNameFromUrl(url)));
        // The APK MIME type makes the Intent open the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (progressListener != null) {
          progressListener.onSuccess(intent);
        }
      }

      @Override
      public void onDownloading(int progress) {
        // Goes through publishProgress so the listener gets progress in onProgressUpdate.
        publishProgress(progress);
      }

      @Override
      public void onDownloadFailed() {
        if (progressListener != null) {
          progressListener.onFail();
        }
      }
    });

    // The download result reaches the listener through callbacks, so nothing is returned here.
    return null;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    super.onProgressUpdate(values);
    if (progressListener != null) {
      // Only the first value is passed; each publishProgress call here sends a single number.
      progressListener.onProgress(values[0]);
    }
  }

  /**
   * 下载进度
   */
  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  public void cancelInstall(String url){
    // Before doInBackground runs there is no download yet to cancel.
    if (apkDownloadUtil != null) {
      // Cancels by the URL passed in, which may differ from the one this task downloads.
      apkDownloadUtil.cancel(url);
    }
  }
}
