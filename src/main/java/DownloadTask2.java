import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

final class DownloadTask2 implements Runnable {
  private final boolean verbose;
  final ConfigLoader owner;

  DownloadTask2(ConfigLoader loader, boolean verboseMode) {
    owner = loader;
    verbose = verboseMode;
  }

  public final void run() {
    Thread current = Thread.currentThread();
    synchronized (owner.thread) {
      if (current != owner.thread) {
        return;
      }

      ResponseInfo responseInfo = owner.fetchConfig();
      if (responseInfo != null) {
        if (!verbose) {
          Calendar calendar;
          TimeZone timeZone;
          calendar = Calendar.getInstance(timeZone = TimeZone.getDefault());
          AppInfo.setLastCheckDate(calendar.get(Calendar.YEAR),
              calendar.get(Calendar.MONTH),
              calendar.get(Calendar.DATE));
        }

        AppNetwork.setUserId(responseInfo.summary);
        if (responseInfo.title != null && !Config.isPendingSave) {
          if (responseInfo.getMinor() == 1) {
            Config.sessionToken = responseInfo.title;
            ConfigLoader.log("Обновлено:" + Config.sessionToken);
            Config.isPendingSave = true;
            Config.dialogs.showDialog(17);
          } else if (responseInfo.getMinor() == 2) {
            Config.isPendingLoad = true;
            Config.sessionToken = responseInfo.title;
            ConfigLoader.log("Обновлено:" + Config.sessionToken);
            Config.isPendingSave = true;
            Config.dialogs.showDialog(17);
          }

          if (Config.isPendingLoad) {
            return;
          }
        }

        ConfigLoader.log("val:" + responseInfo.getMajor());
        switch (responseInfo.getMajor()) {
          case 0: {
            int size = responseInfo.items.size();

            for (int i = 0; i < size; ++i) {
              NameValue item;
              if (owner.timer != null) {
                owner.timer.cancel();
                owner.timer = null;
              }

              int idx = i;
              ResponseInfo info = responseInfo;
              if (idx >= 0 && idx < info.items.size()) {
                item = (NameValue) info.items.elementAt(idx);
              } else {
                item = null;
              }

              if (item.name != null) {
                ConfigLoader.log("url:" + item.name);

                try {
                  String basePath = item.name.substring(0, item.name.lastIndexOf('/') + 1);
                  String nameText = item.name.substring(item.name.lastIndexOf('/') + 1,
                      item.name.lastIndexOf('.'));
                  String extension = item.name.substring(item.name.lastIndexOf('.'));
                  item.name = basePath + UrlEncoder.encodeWithCharset(nameText, "UTF-8") + extension;

                  ConfigLoader.log("Загрузки:" + item.name);
                  PollTask poller = new PollTask(this);
                  owner.timer = new Timer();
                  owner.timer.schedule(poller, 30000L);

                  if (current != owner.thread) {
                    return;
                  }

                  owner.connection.fetch(item.name, Config.apnIndex);

                  if (current != owner.thread) {
                    return;
                  }

                  HttpConnector connection = owner.connection;
                  if (connection.success) {
                    byte[] buffer = owner.connection.data;
                    if (Config.isConnected) {
                      owner.url = Config.rootPath + Config.imageFolder + nameText + extension;
                    } else {
                      owner.url = Config.rootPath + Config.imageFolder + TextUtil.convertPath(nameText, true) + extension;
                    }

                    new FileControl();
                    FileControl.writeFile(owner.url, buffer);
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
