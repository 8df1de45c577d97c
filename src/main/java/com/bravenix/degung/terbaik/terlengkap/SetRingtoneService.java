package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final String PREFIX = "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.";
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
        if (item.type.isLiveStream())
        {
            report("ERROR", getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        try
        {
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
            File file = copyToPublicFolder(item, folder, type, extension);
            setSound(file, item.title, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension), type);
            report("RINGTONE_SET", getString(R.string.sound_set, item.title, typeName));
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
            report("ERROR", getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * @return the copy, named after the title with the track's extension
     */
    private File copyToPublicFolder(AudioItem item, String folder, int type, String extension) throws IOException
    {
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, item.title + (TextUtils.isEmpty(extension) ? "" : "." + extension));

        InputStream in;
        HttpURLConnection connection = null;
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isAsset())
        {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        else if (cache != null && cache.isFileCached(item.uri))
        {
            in = new FileInputStream(cache.getFilePath(item.uri));
        }
        else
        {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            in = connection.getInputStream();
        }
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Registers the file in the MediaStore for the type alone, in place of an earlier row for the
     * same path, and sets it as the default sound of the type.
     */
    private void setSound(File file, String title, String mimeType, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(table, values);
        if (uri == null)
        {
            throw new IOException("Not added to the MediaStore: " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private void report(String result, final String message)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
