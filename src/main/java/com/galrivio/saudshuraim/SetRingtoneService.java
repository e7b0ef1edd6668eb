/*
 * Each intent is handled in turn on the IntentService worker thread. onHandleIntent reads the
 * extras, copyToToneFolder writes the track into the public folder for the type, and
 * addToMediaStore registers that file. Only a non-null media-store row is made the system default.
 * Every handled intent ends in exactly one local broadcast, so a listener can always wait for one
 * of the two actions.
 */
package com.galrivio.saudshuraim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (a bundled asset, a
 * local file or a web address) into the shared Ringtones, Notifications or Alarms folder, adds it
 * to the media store and makes it the default for that type. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys carry the class name as a prefix so they cannot clash with other extras; RINGTONE_TYPE
     * holds a RingtoneManager TYPE_ constant and AUDIO_FOLDER the asset folder that bundled tracks
     * sit under.
     */
    static final String EXTRA_AUDIO_ITEM = "com.galrivio.saudshuraim.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.galrivio.saudshuraim.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.galrivio.saudshuraim.SetRingtoneService.RINGTONE_TYPE";
    /**
     * These go out only through LocalBroadcastManager, so receivers must register with it and not
     * with the system.
     */
    static final String BROADCAST_RINGTONE_SET = "com.galrivio.saudshuraim.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.galrivio.saudshuraim.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        // A missing item or uri skips every step and sends ERROR.
        if (item != null && item.uri != null) {
            try {
                File file = copyToToneFolder(item, folder, type);
                Uri toneUri = addToMediaStore(file, item.title, type);
                // A null row leaves the default unchanged and sends ERROR, but the copied file
                // stays in the folder.
                if (toneUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter has to list that category
        // too or the local match fails.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToToneFolder(AudioItem item, String folder, int type) throws IOException {
        // The type picks the public folder: notification sounds go to Notifications, alarms to
        // Alarms and every other type to Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(getToneDirectory(type));
        // An existing folder is used as it is; mkdirs also creates any missing parent folders.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }

        // The file is named after the last segment of the uri, so "tones/bell.mp3" becomes
        // bell.mp3, and an uri without one gives "tone". A file of that name already in the folder
        // is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(directory, name != null ? name : "tone");

        InputStream in;
        // Assets are opened by path, so with folder "p1" and uri "a.mp3" the asset read is
        // "p1/a.mp3". Remote items are streamed from their URL, and anything else is read as a
        // local file path.
        if (item.isAsset()) {
            // bundled tracks live under the playlist's asset folder when it has one
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }

        // The nested finally blocks close the output before the input and close the input even
        // when the copy or the output's close throws. A failure partway through leaves a partial
        // file behind.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KiB chunks until read returns -1, writing only the count read so the
                // last short chunk is not padded.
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

        return file;
    }

    private Uri addToMediaStore(File file, String title, int type) {
        ContentValues values = new ContentValues();
        // DATA holds the absolute path of the copied file, which is how this row points at it.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        // The MIME type is audio/mpeg for every source.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag of the requested type is true, so the tone is marked for that single use,
        // and IS_MUSIC false keeps it out of music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Gives the content uri of the new row, which onHandleIntent makes the default, or null
        // when the insert is refused.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String getToneDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
