/*
 * A started intent carries the track, its asset folder and the sound type, and onHandleIntent runs
 * on the IntentService's worker thread. openTrack picks the source, then copyToMediaStore writes
 * the bytes and returns the new row's uri, and only then is that uri made the system default for
 * the type. Any IOException or SecurityException along the way ends in the ERROR report instead of
 * RINGTONE_SET. Each report is a local broadcast plus a toast that is posted to the main thread.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public folder of its sound type, registers it in the MediaStore and sets
 * it as the default ringtone, notification sound or alarm sound. Reports by local broadcast and
 * tells the user with a toast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys and broadcast actions share this prefix, so listeners register for PREFIX +
     * "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.";
    /**
     * Used for both the connect and the read timeout of the HTTP fallback, 15 seconds each.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService()
    {
        // Names the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE; any type other than notification or alarm also
        // gets the ringtone label and folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
        try
        {
            // The stream is opened outside the inner try, so a failed open skips close and goes
            // straight to the catch.
            InputStream in = openTrack(item, folder);
            try
            {
                Uri uri = copyToMediaStore(in, item, type);
                // The default is changed only after the whole copy has succeeded and the row
                // exists.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            finally
            {
                in.close();
            }
            // Success is reported only when both the copy and the setting went through.
            report("RINGTONE_SET", getString(R.string.sound_set, item.title, typeName));
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
            report("ERROR", getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * @return the asset, the downloaded file, or the remote file by HTTP GET
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // An empty folder means the uri is the asset path itself; folder "audio" with uri
            // "a.mp3" opens "audio/a.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // The cache map is null until it is registered, and the code then falls through to HTTP.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isFileCached(item.uri))
        {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // A uri that is not a valid URL throws MalformedURLException, an IOException, which ends
        // in the ERROR report.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // HttpURLConnection throws an IOException here for error statuses such as 404, so no error
        // page is copied.
        return connection.getInputStream();
    }

    /**
     * Copies the track into the public folder of the type, named after its title with the
     * track's extension, as a MediaStore audio row marked for that type alone. From API 29 the
     * MediaStore writes the file; before, the file is written and then registered by path.
     *
     * @return the row's uri
     */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException
    {
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String fileName = item.title + (TextUtils.isEmpty(extension) ? "" : "." + extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag matching the type is true, so the sound shows up in just one system
        // picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From Android 10 the file is written through the row's own uri; direct paths into public
        // folders are not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The public folder name, such as the ringtones directory, places the file relative to
            // shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
            {
                throw new IOException("Not added to the MediaStore: " + fileName);
            }
            try
            {
                copy(in, resolver.openOutputStream(uri));
            }
            catch (IOException e)
            {
                // Removes the half-written row so no broken entry is left in the MediaStore, then
                // rethrows so the caller reports ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws.
            dir.mkdirs();
            File file = new File(dir, fileName);
            // A file of the same name in that folder is overwritten.
            copy(in, new FileOutputStream(file));
            // Before Android 10 the row is tied to the file by its absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
            {
                throw new IOException("Not added to the MediaStore: " + fileName);
            }
        }
        return uri;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Copies in 8 KiB chunks; read returns -1 only at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // The output is closed even when a read or write fails; closing the input is left to
            // the caller.
            out.close();
        }
    }

    private void report(String result, final String message)
    {
        // The broadcast has no extras; the action alone tells the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The application context is used because the service may already be destroyed
                // when the toast is shown.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
