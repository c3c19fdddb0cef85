/*
 * Robolectric checks of the tune list screen. They confirm that it shows every asset and that each
 * row's button previews its tune with the right icon. They also check that leaving the screen
 * stops the preview and that tapping a row hands its name on. Playback is judged through the
 * shadow of the activity's player field p, whose data source is compared with the asset's own
 * descriptor.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivik.birthday.audio.maker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainAudioMakerTest {
    ActivityController<ActivityMainAudioMaker> controller;
    ActivityMainAudioMaker activity;
    RecyclerView list;

    @Before
    public void startTheApp() {
        // A descriptor into the apk is told apart by where the asset starts in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk at " + offset);
        // Every source reports a 2000 ms length and no preparation delay, so play starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(ActivityMainAudioMaker.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycleriew_audio_list);
    }

    @Test
    public void startListsEveryTuneOfTheAssetsByName() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(name(i));
        }
        // Relative to the module folder the tests run in, so the expected names come straight from
        // the asset files.
        String[] tunes = new File("src/main/assets").list();
        Arrays.sort(tunes);
        // Both lists are sorted, so only the names count, not the row order.
        shown.sort(null);
        assertEquals(Arrays.asList(tunes), shown);
        assertEquals("Select Audio", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void rowButtonPlaysItsTuneSwitchesAndStops() throws Exception {
        button(0).performClick();
        assertPlaying(0);
        assertEquals(R.drawable.ic_flat_pause_icon, icon(0));

        // Tapping another row must switch the single player to that tune and reset the first row's
        // icon.
        button(3).performClick();
        assertPlaying(3);
        assertEquals(R.drawable.ic_flat_play_icon, icon(0));
        assertEquals(R.drawable.ic_flat_pause_icon, icon(3));

        button(3).performClick();
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.p).getState());
        assertEquals(R.drawable.ic_flat_play_icon, icon(3));
    }

    @Test
    public void leavingTheScreenStopsThePreviewAndOneTapPlaysItOnReturn() throws Exception {
        button(1).performClick();
        assertPlaying(1);
        // Pausing the activity must release the player and reset the icon, so that one tap after
        // resume starts again.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.p).getState());
        assertEquals(R.drawable.ic_flat_play_icon, icon(1));
        controller.resume();
        button(1).performClick();
        assertPlaying(1);
    }

    @Test
    public void tappingARowOpensTheNextScreenWithThatTune() {
        // The row itself, not its play button, leads to the next screen.
        list.getChildAt(2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainAudioMaker2.class.getName(), next.getComponent().getClassName());
        assertEquals(name(2), next.getStringExtra("assetFilePath"));
    }

    private void assertPlaying(int row) throws Exception {
        // Opening the same asset again gives the same start offset, which the transform above
        // turns into the same source string the player holds.
        AssetFileDescriptor tune = activity.getAssets().openFd(name(row));
        assertEquals(DataSource.toDataSource(tune.getFileDescriptor(), tune.getStartOffset(), tune.getLength()),
                shadowOf(activity.p).getDataSource());
        tune.close();
        assertTrue(activity.p.isPlaying());
    }

    private String name(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.asset_audio_filename)).getText().toString();
    }

    private ImageView button(int row) {
        return list.getChildAt(row).findViewById(R.id.play_pause_button);
    }

    private int icon(int row) {
        // Tells which drawable resource the button shows, since the drawables themselves cannot be
        // compared.
        return shadowOf(button(row).getDrawable()).getCreatedFromResId();
    }
}
