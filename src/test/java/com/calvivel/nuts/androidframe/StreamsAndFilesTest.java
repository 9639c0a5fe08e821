/*
 * Exercises the URI stream helpers of NutsActivityContainer on a file URI and on a content
 * provider stream. The tests then cover file listing, copying to the gallery, media metadata and
 * the audio query. Streams are opened, read, written and closed through static calls that take the
 * stream object. Seeking goes by absolute offset whether or not the stream supports mark and
 * reset. Gallery copies land under the public Pictures folder and are followed by a broadcast with
 * the copy's URI. The audio list comes from the media store through AudioProvider.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Content streams and files. */
@RunWith(RobolectricTestRunner.class)
public class StreamsAndFilesTest {
    @Test
    public void contentStreamsReadSeekAndWrite() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        File file = new File(activity.getFilesDir(), "data.bin");
        String uri = Uri.fromFile(file).toString();

        byte[] data = new byte[300];
        // Values cycle every 251 bytes, so offset 250 holds 0xfa and offsets 251 to 253 hold 0, 1,
        // 2.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);

        OutputStream out = NutsActivityContainer.getUriOutputStream(uri, false);
        // Write returns the count of bytes written.
        assertEquals(200, NutsActivityContainer.writeUriOutputStream(out, Arrays.copyOf(data, 200)));
        NutsActivityContainer.closeUriOutputStream(out);
        out = NutsActivityContainer.getUriOutputStream(uri, true); // follows the file's own bytes
        assertEquals(100, NutsActivityContainer.writeUriOutputStream(out, Arrays.copyOfRange(data, 200, 300)));
        NutsActivityContainer.closeUriOutputStream(out);
        // The two writes together give all 300 bytes in order.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // Seeking goes to the absolute offset, forward and back.
        InputStream in = NutsActivityContainer.getUriInputStream(uri);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, NutsActivityContainer.readUriInputStream(in, 4));
        NutsActivityContainer.seekUriInputStream(in, 250);
        // At offset 250 the cycle wraps: 0xfa, then 0, 1, 2.
        assertArrayEquals(new byte[] {(byte) 0xfa, 0, 1, 2}, NutsActivityContainer.readUriInputStream(in, 4));
        NutsActivityContainer.seekUriInputStream(in, 0);
        // Back to 0 after reading past 250.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, NutsActivityContainer.readUriInputStream(in, 4));
        NutsActivityContainer.closeUriInputStream(in);

        // A provider's stream without mark/reset seeks the same way.
        Uri piped = Uri.parse("content://pipe.test/data");
        // SequenceInputStream keeps InputStream's markSupported of false, so reset cannot rewind
        // this stream.
        shadowOf(activity.getContentResolver()).registerInputStream(piped,
                new SequenceInputStream(new ByteArrayInputStream(data), new ByteArrayInputStream(new byte[0])));
        in = NutsActivityContainer.getUriInputStream(piped.toString());
        assertArrayEquals(new byte[] {0, 1, 2, 3}, NutsActivityContainer.readUriInputStream(in, 4));
        NutsActivityContainer.seekUriInputStream(in, 250);
        assertArrayEquals(new byte[] {(byte) 0xfa, 0, 1, 2}, NutsActivityContainer.readUriInputStream(in, 4));
        NutsActivityContainer.seekUriInputStream(in, 0);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, NutsActivityContainer.readUriInputStream(in, 4));
        // A missing file gives a null stream rather than an exception.
        assertNull(NutsActivityContainer.getUriInputStream(Uri.fromFile(new File(file.getParent(), "missing")).toString()));
        // A null stream writes nothing and returns 0.
        assertEquals(0, NutsActivityContainer.writeUriOutputStream(null, new byte[] {1}));
    }

    @Test
    public void filesListsGalleryAndMetadata() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        File folder = new File(activity.getFilesDir(), "logs");
        new File(folder, "2024").mkdirs();
        // Four entries in all: the folder 2024 and three files.
        for (String name : new String[] {"a.png", "a.png.bak", "b.txt"}) new File(folder, name).createNewFile();

        // "*.png" is not anchored at the end; the array keeps its full length.
        String[] png = NutsActivityContainer.getFilesOrDirs(folder.getPath(), "*.png", false);
        // Length 4 is the folder's entry count; matches fill the front and unfilled slots stay
        // null.
        assertEquals(4, png.length);
        // Sorted before comparing because directory listing order is not fixed.
        assertEquals(Arrays.asList("a.png", "a.png.bak"), Arrays.asList(png).subList(0, 2).stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertNull(png[2]);
        // With directories requested, * yields 2024 as the first entry.
        assertEquals("2024", NutsActivityContainer.getFilesOrDirs(folder.getPath(), "*", true)[0]);
        // A folder that does not exist yields null.
        assertNull(NutsActivityContainer.getFilesOrDirs(new File(folder, "none").getPath(), "*", false));

        File photo = new File(folder, "a.png");
        Files.write(photo.toPath(), new byte[] {9, 9});
        // An empty name keeps the source's own name, a.png, for the copy in Pictures/Dash.
        assertTrue(NutsActivityContainer.addFileToGallery(photo.getPath(), "", "Dash"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dash/a.png");
        assertEquals(2, copy.length());
        // The last broadcast sent must carry the copy's file URI.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Uri.fromFile(copy), scan.getData());
        // A missing source fails even when a name is given.
        assertFalse(NutsActivityContainer.addFileToGallery(new File(folder, "gone.png").getPath(), "x.png", "Dash"));

        String song = new File(folder, "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        // Title, album and album artist come back in that order.
        assertArrayEquals(new String[] {"Title", "Album", "Band"}, NutsActivityContainer.getFileMetadata(song));
        // No embedded picture was added, so the image is null.
        assertNull(NutsActivityContainer.getFileMetadataImage(song));

        // Registering under MediaStore.AUTHORITY routes the external audio query to AudioProvider.
        Robolectric.setupContentProvider(AudioProvider.class, MediaStore.AUTHORITY);
        // Each entry is the audio URI with the row id, then artist, album, title, and the duration
        // in seconds: 215500 ms gives 215.5.
        assertArrayEquals(new String[] {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/12,Band,Album,Title,215.5"}, NutsActivityContainer.getAudioFiles());
    }

    /** The media store's audio table with one song. */
    public static class AudioProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Fills the row by position in whatever projection is asked for, so the values only line
         * up if the caller requests id, duration, artist, album and title in that order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // One row: id 12, duration 215500 ms, then artist, album and title.
            cursor.addRow(new Object[] {12L, 215500, "Band", "Album", "Title"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
