/*
 * Works as a background job: each intent names a track, and the track is copied into a public
 * audio folder, registered with MediaStore and made the default sound for the requested type.
 * onHandleIntent resolves the source stream and then passes it to addToMediaStore. addToMediaStore
 * picks the folder and column values from the type and writes the bytes, either through a
 * MediaStore stream from Q onward or to a file path on older releases. Every outcome ends in
 * exactly one package-limited broadcast, built by send: RINGTONE_SET with the type on success, or
 * ERROR with the exception text on failure.
 */
package com.mivorio.dev455241.app414934;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to MediaStore and
 * makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev455241.app414934.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // When the extra is absent, the type defaults to TYPE_RINGTONE. With no intent at all the
        // 0 is never used, because item is then null and the method throws before the type is
        // read.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;

        try
        {
            if (item == null)
            {
                throw new IOException("No track");
            }
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Asset tracks are read from under the folder extra when that extra is non-empty. For
            // example, folder "Audio51949" and url "audio/beep.wav" give
            // "Audio51949/audio/beep.wav". Other tracks use their URL as it is.
            String path = item.isAssetBased() && folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            // The name is the text after the last slash. With no slash, lastIndexOf returns -1, so
            // the whole path becomes the name.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Asset tracks open through the AssetManager, and all other tracks are fetched from
            // item.url. IntentService runs this on its worker thread, not on the main thread.
            InputStream in = item.isAssetBased() ? getAssets().open(path) : new URL(item.url).openStream();
            Uri uri;

            // The input stream is closed here even when the insert or the copy fails. The output
            // stream is closed inside addToMediaStore.
            try
            {
                uri = addToMediaStore(in, name, item.title, type);
            }
            finally
            {
                in.close();
            }
            // This runs only after addToMediaStore has returned, which means the whole file has
            // been copied. A SecurityException here is a RuntimeException, so it also ends in the
            // ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type));
        }
        catch (IOException | RuntimeException e)
        {
            // Any IO or runtime failure, including the missing-track case above, produces one
            // ERROR broadcast whose message is the exception's toString.
            e.printStackTrace();
            send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    private Uri addToMediaStore(InputStream in, String name, String title, int type) throws IOException
    {
        // Alarm and notification types get their own public folders. Every other value, including
        // unknown ones, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // For the three known types exactly one of these flags is true, and for any other type all
        // three are false. IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        OutputStream out;
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Scoped storage: MediaStore places the file and hands out a stream to fill it
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // insert returns null when MediaStore rejects the row. out is then left null, and the
            // check below throws.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? resolver.openOutputStream(uri) : null;
        }
        else
        {
            // Before Q the file is written straight into the public folder, and MediaStore
            // receives its path through the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
            // constructor throws FileNotFoundException, which is an IOException.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file with the same name in that folder is truncated and overwritten.
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // This check covers both branches: a null Uri from insert, or a null stream from
        // openOutputStream.
        if (out == null || uri == null)
        {
            throw new IOException("MediaStore refused " + name);
        }
        try
        {
            byte[] buffer = new byte[8192];
            int count;

            // The copy uses 8 KB chunks until read returns -1 at the end of the stream. A read
            // into a non-empty buffer never returns 0.
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
        return uri;
    }

    private static String mimeType(String name)
    {
        String lower = name.toLowerCase();
        // The type is chosen by extension, ignoring case. "Beep.WAV" gives audio/x-wav, and any
        // name not ending in .wav, .ogg or .m4a, .mp3 included, is reported as audio/mpeg.
        return lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg"
                : lower.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg";
    }

    private void send(Intent intent)
    {
        // setPackage keeps the broadcast inside this app. Because the DEFAULT category is added, a
        // receiver's filter must list that category to match.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
