/*
 * Stand-in for the Wowan task SDK's jfq.wowan.com.myapplication.PlayMeUtil (proprietary, not
 * served): init sets up the real FileDownloader the SDK downloads with; openAdDetail opens the
 * task detail page (DetailActivity) on the given URL.
 */
package jfq.wowan.com.myapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.liulishuo.filedownloader.FileDownloader;

public final class PlayMeUtil {
  private PlayMeUtil() {}

  public static void init(Application application) {
    FileDownloader.setup(application);
  }

  public static void openAdDetail(Activity activity, String channelId, String url) {
    Intent intent = new Intent(activity, DetailActivity.class)
        .putExtra(DetailActivity.EXTRA_CHANNEL_ID, channelId)
        .putExtra(DetailActivity.EXTRA_URL, url);
    activity.startActivity(intent);
  }
}
