/*
 * Foreground service that downloads an update package over HTTP or HTTPS and reports progress in a
 * notification. onCreate creates the channel and posts notification 955 at 0 of 0. Each accepted
 * start command then spawns a DownloadThread that runs downloadFile off the main thread.
 * downloadFile sends coded messages to DownloadHandler on the main looper: 1 for the initial
 * total, 2 for progress, 3 for completion and 4 for failure, which shows a toast and stops the
 * service. The handler and the thread reach the service only through weak references and the
 * static accessors.
 */
package com.galsatro.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.galsatro.app.R;
import com.galsatro.app.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.NotificationChannelFactory;
import unnamed.NotificationChannelSupport;

/**
 * 升级服务
 */
public class UpgradeService extends Service {

	public final DownloadHandler handler = new DownloadHandler(this);
	/**
	 * Shared by createUpdateChannel and buildNotification, so the progress notifications post to
	 * the channel created here.
	 */
	public String CHANNEL_ID = "notification_channel_id_02";

	public NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.notificationManager = (NotificationManager)this.getSystemService("notification");
		this.createUpdateChannel();
		// The handler reuses id 955, so progress updates replace this notification instead of
		// adding new ones; a progress of 0 with a maximum of 0 starts it with no bar.
		this.startForeground(955, this.buildNotification(0, 0));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky restart after the process died brings no intent.
		String url = intent == null ? null : intent.getStringExtra("downloadUrl");
		// By precedence this reads url == null || (neither prefix matches), so a missing extra or
		// any other scheme stops the service without downloading.
		if (url == null || !url.startsWith("http://") && !url.startsWith("https://")) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		String saveDir = getExternalFilesDir("download").getAbsolutePath();
		// Fixed name, so every download writes the same file, and FileOutputStream truncates any
		// earlier copy.
		String fileName = "test.apk";
		DownloadThread downloadThread = new DownloadThread(this, url, saveDir, fileName);
		downloadThread.start();

		return super.onStartCommand(intent, flags, startId);
	}


	public static class DownloadHandler extends Handler {

		/**
		 * Weak, so queued messages do not keep the service alive; messages that arrive after it is
		 * collected are dropped.
		 */
		public final WeakReference serviceRef;

		public DownloadHandler(UpgradeService owner) {
			super(Looper.getMainLooper());
			this.serviceRef = new WeakReference(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UpgradeService service = (UpgradeService)this.serviceRef.get();
			if (service != null) {
				// For codes 1 to 3, arg1 is the progress and arg2 the maximum, both in KiB.
				switch (msg.what) {
					case 1:
					case 2:
					case 3: {
						Notification notification = UpgradeService.getProgressNotification(service, msg.arg1, msg.arg2);
						NotificationManager manager = UpgradeService.getNotificationManager(service);
						manager.notify(955, notification);
						break;
					}
					// Last case, so it needs no break.
					case 4:
						Toast.makeText(service, "更新下载失败", Toast.LENGTH_SHORT).show();
						service.stopSelf();
				}
			}
		}
	}

	public final void createUpdateChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannelSupport.prepare();
			String channelName = "软件更新进度";
			int importance = 4;
			NotificationChannel mChannel = NotificationChannelFactory.create(CHANNEL_ID, channelName, importance);
			mChannel.setDescription("用于显示更新软件包的下载进度");
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			if (this.notificationManager != null) {
				this.notificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	public final void downloadFile(String url, String savePath, String fileName) {
		try {
			URL url_ = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url_.openConnection();
			conn.setConnectTimeout(10000);
			// getContentLength connects and returns -1 when the server sends no length, and
			// integer division then makes the maximum 0. Example: 5,242,880 bytes gives 5120 KiB.
			int maxLen = conn.getContentLength();
			int AllMaxLen = maxLen / 1024;
			handler.sendMessage(handler.obtainMessage(1, 0, AllMaxLen));
			InputStream inputStream = conn.getInputStream();

			File file = new File(savePath, fileName);

			FileOutputStream fileOutputStream = new FileOutputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			byte[] buffer = new byte[1024];
			int len = 0;
			int fileSize = 0;
			while ((len = bufferedInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, len);
				fileSize += len;
				// Truncating division: after 3,000 bytes the progress is 2, and under 1024 bytes
				// it shows 0. A message goes out after every read.
				int progress = fileSize / 1024;
				handler.sendMessage(handler.obtainMessage(2, progress, AllMaxLen));
			}
			int showMaxLen = conn.getContentLength() / 1024;
			// Sends the total as the progress with a maximum of 0, ahead of the completion message
			// that sets both to the total.
			handler.sendMessage(handler.obtainMessage(2, showMaxLen, 0));
			fileOutputStream.close();
			bufferedInputStream.close();
			inputStream.close();
			handler.sendMessage(handler.obtainMessage(3, AllMaxLen, AllMaxLen));

		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException while connecting, reading or writing ends in message 4, which stops
			// the service on the main thread.
			handler.sendMessage(handler.obtainMessage(4));
		}

	}

	public static class DownloadThread extends Thread {

		public final String url;

		public final String saveDir;

		public final String fileName;

		/**
		 * Weak as in DownloadHandler; if the service is collected before run, the thread ends
		 * without downloading.
		 */
		public final WeakReference serviceRef;

		public DownloadThread(UpgradeService owner, String url, String savePath, String fileName) {
			this.serviceRef = new WeakReference(owner);
			this.saveDir = savePath;
			this.url = url;
			this.fileName = fileName;
		}

		public void run() {
			super.run();
			UpgradeService service = (UpgradeService)this.serviceRef.get();
			if (service != null) {
				UpgradeService.downloadFromThread(service, this.url, this.saveDir, this.fileName);
			}
		}
	}

	/**
	 * Builds the ongoing, non-cancelling download notification; tapping it opens MainActivity
	 * through request code 1.
	 */
	public final Notification buildNotification(int progress, int max) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.CHANNEL_ID);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setShowWhen(false);
		builder.setSmallIcon(R.drawable.ic_launcher_background);
		builder.setContentTitle("正在下载更新");
		builder.setContentText("下载完成后将自动打开安装界面");
		builder.setWhen(System.currentTimeMillis());
		int pendingFlags = 134217728;
		// The PendingIntent flag value depends on the SDK level and switches at API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlags = 201326592;
		}

		Intent activityIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, activityIntent, pendingFlags);
		builder.setContentIntent(pendingIntent);
		builder.setProgress(max, progress, false);
		return builder.build();
	}

	/**
	 * Static accessors let the nested handler and thread reach the service instance's members.
	 */
	public static Notification getProgressNotification(UpgradeService owner, int progress, int max) {
		return owner.buildNotification(progress, max);
	}

	public static void downloadFromThread(UpgradeService owner, String url, String savePath, String fileName) {
		owner.downloadFile(url, savePath, fileName);
	}

	public static NotificationManager getNotificationManager(UpgradeService owner) {
		return owner.notificationManager;
	}

}
