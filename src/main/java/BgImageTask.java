/*
 * Downloads the images listed in a server reply on the loader's worker thread. run() takes the
 * reply from owner.fetchReply(), records the check date, applies any session-token update to
 * Config, and then, for reply code 0, fetches each item's URL through owner.connection and writes
 * the bytes to a file under Config.rootPath. Progress is tied to owner.thread, owner.timer and
 * owner.connection, which the loader shares. The run stops early whenever owner.thread stops
 * pointing at the thread doing the work.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

final class BgImageTask implements Runnable {
  private final boolean forced;
  final BgImageLoader owner;

  BgImageTask(BgImageLoader loader, boolean forced) {
    owner = loader;
    this.forced = forced;
  }

  public final void run() {
    Thread current = Thread.currentThread();
    // Work runs under the lock on owner.thread and only when the running thread is the one stored
    // there. A task started on any other thread returns without fetching.
    synchronized (owner.thread) {
      if (current != owner.thread) {
        return;
      }

      ResponseInfo responseInfo = owner.fetchReply();
      if (responseInfo != null) {
        // A forced run does not record the last check date. The month passed on is Calendar's
        // zero-based value.
        if (!forced) {
          Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
          AppInfo.setLastCheckDate(calendar.get(Calendar.YEAR),
              calendar.get(Calendar.MONTH),
              calendar.get(Calendar.DATE));
        }

        AppNetwork.setUserId(responseInfo.userId);
        // Update handling happens once. After either update kind sets isPendingSave, later replies
        // leave sessionToken alone. Kinds 1 and 2 both store the token and show dialog 17, and
        // kind 2 also sets isPendingLoad.
        if (responseInfo.updateUrl != null && !Config.isPendingSave) {
          if (responseInfo.getUpdate() == 1) {
            Config.sessionToken = responseInfo.updateUrl;
            BgImageLoader.log("Обновлено:" + Config.sessionToken);
            Config.isPendingSave = true;
            Config.dialogs.showDialog(17);
          } else if (responseInfo.getUpdate() == 2) {
            Config.isPendingLoad = true;
            Config.sessionToken = responseInfo.updateUrl;
            BgImageLoader.log("Обновлено:" + Config.sessionToken);
            Config.isPendingSave = true;
            Config.dialogs.showDialog(17);
          }

          // While a load is pending, whether it was set just now or earlier, the run ends before
          // any image is downloaded.
          if (Config.isPendingLoad) {
            return;
          }
        }

        BgImageLoader.log("val:" + responseInfo.getCode());
        switch (responseInfo.getCode()) {
          case 0: {
            int size = responseInfo.items.size();

            for (int i = 0; i < size; ++i) {
              NameValue item;
              // The previous item's timeout is cancelled before this item starts, so it cannot
              // fire during this item's fetch.
              if (owner.timer != null) {
                owner.timer.cancel();
                owner.timer = null;
              }

              if (i >= 0 && i < responseInfo.items.size()) {
                item = (NameValue) responseInfo.items.elementAt(i);
              } else {
                item = null;
              }

              if (item.url != null) {
                BgImageLoader.log("url:" + item.url);

                try {
                  String basePath = item.url.substring(0, item.url.lastIndexOf('/') + 1);
                  String nameText = item.url.substring(item.url.lastIndexOf('/') + 1,
                      item.url.lastIndexOf('.'));
                  String extension = item.url.substring(item.url.lastIndexOf('.'));
                  item.url = basePath + UrlEncoder.encodeWithCharset(nameText, "UTF-8") + extension;

                  BgImageLoader.log("Загрузки:" + item.url);
                  // A new 30-second timer guards the fetch below. It is cancelled at the start of
                  // the next item.
                  BgImageTimeoutTask timeoutTask = new BgImageTimeoutTask(this);
                  owner.timer = new Timer();
                  owner.timer.schedule(timeoutTask, 30000L);

                  // owner.thread may have been replaced in the meantime. A stale thread stops here
                  // before fetching or writing.
                  if (current != owner.thread) {
                    return;
                  }

                  owner.connection.fetch(item.url, Config.apnIndex);

                  if (current != owner.thread) {
                    return;
                  }

                  // Only a successful fetch is written to a file. Otherwise the loop moves on to
                  // the next item.
                  if (owner.connection.success) {
                    byte[] buffer = owner.connection.data;
                    // The local name uses the unencoded nameText and extension, not the encoded
                    // URL. When Config.isConnected is false, the name first goes through
                    // TextUtil.convertPath.
                    if (Config.isConnected) {
                      owner.imagePath = Config.rootPath + Config.imageFolder + nameText + extension;
                    } else {
                      owner.imagePath = Config.rootPath + Config.imageFolder + TextUtil.convertPath(nameText, true) + extension;
                    }

                    FileControl.writeFile(owner.imagePath, buffer);
                    owner.connection.close();
                  }
                } catch (NullPointerException ignored) {
                  return;
                } catch (Exception ignored) {
                  return;
                }
              }
            }
          }
        }
      }

    }
  }
}
