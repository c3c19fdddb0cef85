/*
 * Robolectric tests of MainFileViewer, the screen that lists the app's saved songs. Each test
 * first writes files into the app folder with set sizes and modification times, and registers a
 * duration for each with the shadow media retriever. It then launches the activity and checks the
 * rows, row taps, the row popup menu and the delete dialog. The open, menu and answer helpers idle
 * the main looper after each action, so posted work finishes before the asserts run. The Before
 * method clears FileProvider's cached roots, so each test's URIs resolve into its own storage.
 */
package com.selrivik.birthday.audio.maker.AudioViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selrivik.birthday.audio.maker.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FragmentAudioViewerTest {
    /**
     * Built when each test instance is created, so it points into that test's own external
     * storage. song writes here, and the viewer is expected to list this folder.
     */
    File folder = new File(Environment.getExternalStorageDirectory(), "Birthday Song Maker");
    MainFileViewer viewer;
    RecyclerView list;

    @Before
    public void forgetTheStorageOfEarlierTests() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has a storage folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before get(null) can read
        // it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void listsTheSongsNewestFirstWithSizeAndDuration() throws Exception {
        // Rows are expected newest first by modification time: newest at 0 minutes, middle at 1,
        // older at 2. Sizes are 3*1024*1024 = 3145728 bytes, shown as "3 MB", 2048 shown as "2
        // KB", and 10 shown as "10 bytes". Durations are 5000 ms shown as 00:05, 600000 as 10:00
        // and 65000 as 01:05.
        song("older.mp3", 2048, 2, "65000");
        song("newest.mp3", 3 * 1024 * 1024, 0, "5000");
        song("middle.wav", 10, 1, "600000");
        // This file sits in a hidden subfolder, and the count of 3 below shows it is not listed.
        song(".cache/tune.m4a", 10, 0, "1000");
        open();
        assertEquals(3, list.getChildCount());
        assertRow(0, "newest.mp3", "3 MB", "00:05");
        assertRow(1, "middle.wav", "10 bytes", "10:00");
        assertRow(2, "older.mp3", "2 KB", "01:05");
        assertFalse(viewer.findViewById(R.id.no_file_msg).isShown());
    }

    @Test
    public void anEmptyFolderShowsTheMessage() {
        open();
        assertEquals(0, list.getChildCount());
        assertTrue(viewer.findViewById(R.id.no_file_msg).isShown());
    }

    @Test
    public void tappingARowOpensItThroughTheFileProvider() throws Exception {
        File song = song("song.mp3", 10, 0, "1000");
        open();
        list.getChildAt(0).performClick();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.selrivik.birthday.song.maker.provider", view.getData().getAuthority());
        assertEquals("audio/*", view.getType());
        // Reading the length through the content resolver checks that the provider maps the URI
        // back to this test's file. A root cached from an earlier test would point somewhere else.
        assertEquals(song.length(), viewer.getContentResolver().openAssetFileDescriptor(view.getData(), "r").getLength());
    }

    @Test
    public void menuShareSendsTheSongThroughAChooser() throws Exception {
        File song = song("song.mp3", 10, 0, "1000");
        open();
        menu(0, "Share");
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selrivik.birthday.song.maker.provider", stream.getAuthority());
        assertEquals(song.length(), viewer.getContentResolver().openAssetFileDescriptor(stream, "r").getLength());
    }

    @Test
    public void menuDeleteAsksAndYesDeletesTheSongAndItsRow() throws Exception {
        // kept is one minute old, which makes song the newest file, so song is row 0 and is the
        // one that menu(0, ...) deletes.
        File kept = song("kept.mp3", 10, 1, "1000");
        File song = song("song.mp3", 10, 0, "1000");
        open();
        menu(0, "Delete");
        answer(DialogAction.POSITIVE);
        assertFalse(song.exists());
        assertTrue(kept.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("kept.mp3", text(0, R.id.audioTitleView));
        assertEquals("File Deleted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuDeleteCancelledKeepsTheSong() throws Exception {
        File song = song("song.mp3", 10, 0, "1000");
        open();
        menu(0, "Delete");
        answer(DialogAction.NEGATIVE);
        assertTrue(song.exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** A file in the app folder, written minutesAgo, whose length the media retriever reads. */
    private File song(String name, int size, int minutesAgo, String milliseconds) throws Exception {
        File song = new File(folder, name);
        FileUtils.writeByteArrayToFile(song, new byte[size]);
        // The L makes the product a long, so large minute counts cannot overflow int arithmetic.
        song.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        // The duration is keyed by this exact path string, so the viewer only gets it when it
        // gives the retriever the same path.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, milliseconds);
        return song;
    }

    /** Opens the viewer as the "ready" notification does and waits for its list. */
    private void open() {
        viewer = Robolectric.buildActivity(MainFileViewer.class).setup().get();
        list = viewer.findViewById(R.id.audio_recycler_view);
        // The adapter appears only after the viewer's loading has finished. Idling runs whatever
        // has been posted to the main looper, and yield lets any other thread make progress. The
        // 10-second cap lets a viewer that never sets an adapter fail in the asserts instead of
        // hanging.
        long until = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle after the adapter exists lets the list lay out its rows before the tests
        // count or read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int row, String item) {
        list.getChildAt(row).findViewById(R.id.popup_menu).performClick();
        // The popup menu's items live in a ListView inside the latest popup window. The click
        // picks the first item whose text contains the given word.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(menu).clickFirstItemContainingText(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(DialogAction action) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Checking the title first makes sure the button pressed belongs to the delete
        // confirmation and not to some other dialog.
        assertEquals("Confirm Delete", dialog.getTitleView().getText().toString());
        dialog.getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int row, int id) {
        View item = list.getChildAt(row);
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private void assertRow(int row, String name, String size, String duration) {
        assertEquals(name, text(row, R.id.audioTitleView));
        assertEquals(size, text(row, R.id.audioSizeNew));
        assertEquals(duration, text(row, R.id.audioDuration));
    }
}
