/*
 * Each intent is handled on the IntentService worker thread. It reads the track, folder and
 * sound-type extras, opens the track's bytes, inserts a media store row and copies the bytes into
 * it, then makes that row the default for the type. Whatever the outcome, one local broadcast goes
 * out: RINGTONE_SET on success, ERROR otherwise. The store step branches on platform version
 * between giving the row a file path and giving it a relative folder.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: it adds the track (an asset, the file
 * the offline cache keeps, or the remote file) to the media store in the shared folder for that
 * kind of sound, and sets it as the default sound of that kind.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the extra keys and the result broadcast actions; senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev616728.app618328.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is set, so a missing item or any
        // failure leaves ERROR.
        String result = PREFIX + "ERROR";

        if (item != null) {
            // try-with-resources closes the input even when store or the settings call throws.
            try (InputStream in = open(item, folder)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                result = PREFIX + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        // The default category is added so receivers whose filters list it still match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The track's sound: an asset under the playlist's folder, the file the cache keeps, or the
     * track read from its address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads the asset from the assets root; otherwise it is read
            // from folder/uri.
            return getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }

        File kept = new File(new AudioCacheMap(null).getPath(item.uri));
        // A track the cache holds as a regular file is read locally; otherwise the uri is opened
        // as a URL and streamed.
        return kept.isFile() ? new FileInputStream(kept) : new URL(item.uri).openStream();
    }

    /** Adds the sound to the media store, in the shared folder for its kind, and returns its uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Alarm and notification types get their own public folders; every other type, ringtone
        // included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The stored name is the uri's last segment, for example rain.ogg for an address ending in
        // /rain.ogg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For the three known types exactly one flag is true; for any other type all three stay
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);

        // Before Android 10 the store is told the file's path; since then it places the file itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The result of mkdirs is not checked, so a folder that cannot be made shows up when
            // the file is opened.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }

        // The row is inserted before any bytes are written, so the later write needs the uri
        // returned here.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            // Throwing IOException sends the caller down its ERROR path.
            throw new IOException("The media store refused " + name);
        }

        // Before Q the bytes go to the path recorded in DATA; from Q on they go through the
        // resolver to the row's own stream.
        try (OutputStream out = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? new FileOutputStream(file)
                : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];

            // Copies in 8 KB chunks until read returns -1; each write covers only the count
            // actually read.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        }

        return uri;
    }
}
