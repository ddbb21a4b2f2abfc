package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (an asset from the
 * playlist folder, or a remote file fetched over HTTP) into the shared storage folder for the
 * type, registers the copy with the media store as that kind of sound, makes it the default and
 * broadcasts RINGTONE_SET, or ERROR when any step fails, locally.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Sets the sound that the intent's AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras name.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);

		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
			type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
			Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		String action = "com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.RINGTONE_SET";
		Uri uri = null;
		try {
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + item.uri);
			} else {
				URLConnection connection = new URL(item.uri).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				in = connection.getInputStream();
			}
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the media store makes the file in the shared folder.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				} else {
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					file.getParentFile().mkdirs();
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				}
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("The media store did not take " + name);
				}
				OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? resolver.openOutputStream(uri) :
					new FileOutputStream(values.getAsString(MediaStore.MediaColumns.DATA));
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		} catch (IOException | RuntimeException e) {
			action = "com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.ERROR";
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
		}

		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
