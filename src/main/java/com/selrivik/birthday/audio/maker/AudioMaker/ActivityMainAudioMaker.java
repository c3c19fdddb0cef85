/*
 * Lists the .m4a files at the root of the app's assets, lets the user preview one at a time, and
 * opens ActivityMainAudioMaker2 with the chosen asset name. onCreate filters the asset names and
 * gives them to the inner adapter, which binds one row per name. The activity and the adapter
 * share one MediaPlayer field, p. playSound replaces p with a new player for each preview, and
 * onPause and onDestroy release it. The adapter's isPlaying and whichIsPlaying fields decide
 * whether a tap on a row's icon starts, stops or switches the preview, and which row's icon is
 * flipped back.
 */
package com.selrivik.birthday.audio.maker.AudioMaker;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivik.birthday.audio.maker.R;
import com.selrivik.birthday.audio.maker.admanage.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityMainAudioMaker extends AppCompatActivity {

    /**
     * The activity itself serves as the Context for the layout managers and for the intent that
     * opens the next screen.
     */
    Context c = this;

    View ChildView;
    int RecyclerViewItemPosition ;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager RecyclerViewLayoutManager;
    LinearLayoutManager VerticalLayout;
    RecyclerviewAudioAdapter AudioListAdapter;
    MediaPlayer p;
    AssetManager assetManager;
    String[] audioFileNames;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_audio_maker);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Audio");

        assetManager = getAssets();

        initView();


        // j counts matches so far and is also the next free slot in audioFileNames.
        int j = 0;

        try {
            String[] assetNames = assetManager.list("");

            // The array is sized for the case where every asset matches. With 5 assets of which 3
            // end in .m4a, j ends at 3 and two slots stay null.
            audioFileNames = new String[assetNames.length];
            for (int i = 0; i < assetNames.length; i++) {



                // The test is a case-sensitive suffix check, so a name ending in ".M4A" is not
                // listed.
                if (assetNames[i].endsWith(".m4a")) {
                    audioFileNames[j] = assetNames[i];
                    Log.e("TAG", "test: " + audioFileNames[j]);
                    j=j+1;
                }
            }
            // Cut to the matches, so there is one row for each tune and none without one.
            audioFileNames = Arrays.copyOf(audioFileNames, j);



            AudioListAdapter = new RecyclerviewAudioAdapter(audioFileNames);



            recyclerView.setAdapter(AudioListAdapter);
            AudioListAdapter.notifyDataSetChanged();

        } catch (IOException e) {
            // If the asset listing throws, no adapter is set and the list stays empty.
            e.printStackTrace();
        }


    }

    private void initView() {

        // A first player exists so that p is set before any tap; playSound releases it before
        // making its own.
        p = new MediaPlayer();
        recyclerView = findViewById(R.id.recycleriew_audio_list);

        RecyclerViewLayoutManager = new LinearLayoutManager(c);

        recyclerView.setLayoutManager(RecyclerViewLayoutManager);

        VerticalLayout = new LinearLayoutManager(
                c);

        // This second vertical layout manager replaces the one set just above.
        recyclerView.setLayoutManager(VerticalLayout);

    }

    @Override
    protected void onPause() {
        // Stopping the preview here keeps it from playing on after the user leaves this screen. Its
        // row shows play again, and the next tap starts a new preview on a new player.
        try {
            if (p.isPlaying() && p != null) {
                p.reset();
                p.release();
                AudioListAdapter.isPlaying = false;
                // The playing row's view is found by its bind position in listView, and its icon
                // is set back to play.
                AudioListAdapter.buttonSwitcher("pause", AudioListAdapter.listView.get(AudioListAdapter.whichIsPlaying).findViewById(R.id.play_pause_button));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A player that was not playing when the screen was left is still held until here.
        p.release();
        super.onDestroy();
    }

    /**
     * Copies inputStream to the file at finalInputFileName in 1024-byte chunks, then closes both
     * streams. An IOException ends the copy with no sign to the caller.
     */
    public static void createFileFromInputStream(File f, InputStream inputStream,String finalInputFileName) {

        try{
            File f1 = new File(finalInputFileName);
            OutputStream outputStream = new FileOutputStream(f1);
            byte buffer[] = new byte[1024];
            int length = 0;
            // The loop ends when read returns -1 at end of stream, and also on a read of 0 bytes.
            while((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }
            outputStream.close();
            inputStream.close();

        }catch (IOException e) {
        }

    }

    /**
     * Binds one row per asset name. The play icon toggles a preview, and a tap elsewhere on the
     * row moves on to the next screen.
     */
    public class RecyclerviewAudioAdapter extends RecyclerView.Adapter<RecyclerviewAudioAdapter.MyView> {

        String[] list;
        /**
         * isPlaying is true while a preview started from this list is running; whichIsPlaying is
         * then the position of its row.
         */
        boolean isPlaying = false;
        int whichIsPlaying;
        /**
         * Each bind appends its row view, so positions are looked up in bind order.
         */
        ArrayList<View> listView = new ArrayList<>();

        public RecyclerviewAudioAdapter(String[] audioFileNames) {
            this.list = audioFileNames;

        }

        @Override
        public MyView onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_audio_list_layout, parent, false);

            return new MyView(itemView);
        }

        @Override
        public void onBindViewHolder(final MyView holder, final int position) {


            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isPlaying) {
                        whichIsPlaying = position;
                        Log.e("TAG", whichIsPlaying + "");
                        buttonSwitcher("play",holder.img);
                        playSound(list[position]);

                        isPlaying = true;
                    } else {

                        // Whatever happens next, the running preview is stopped and its player
                        // released first.
                        if (p.isPlaying() && p!=null) {
                            p.pause();
                            p.reset();
                            p.release();
                        }

                        // A second tap on the same row only stops it. A tap on another row resets
                        // the old row's icon and starts the new tune.
                        if (whichIsPlaying == position) {
                            Log.e("TAG", "notify :- " + position);
                            buttonSwitcher("pause",holder.img);
                            isPlaying = false;
                        } else {

                            buttonSwitcher("pause",listView.get(whichIsPlaying).findViewById(R.id.play_pause_button));
                            buttonSwitcher("play", holder.img);

                            playSound(list[position]);

                            isPlaying = true;
                            whichIsPlaying = position;
                        }


                    }

                }
            });

            // The asset name goes to the next screen under "assetFilePath", and the full-screen ad
            // helpers are called after the screen is started.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(c, ActivityMainAudioMaker2.class);
                    i.putExtra("assetFilePath",""+list[position]);
                    Log.e("Step1",list[position]);
                    startActivity(i);
                    AppUtils.viewNowFullScreenAd(getApplicationContext());
                    AppUtils.showFullScreenAd(getApplicationContext());

                }
            });


            String assetName = list[position];
            // getName drops any folder part, so only the file name is shown.
            String baseName = FilenameUtils.getName(assetName);
            holder.fileName.setText(baseName);

            listView.add(holder.itemView);

        }



        /**
         * The icon shows the action that is open to the user: "pause" shows the play icon, and
         * "play" shows the pause icon. Any other string leaves it unchanged.
         */
        private void buttonSwitcher(String action, ImageView img) {
            if (action.equals("pause")) {
                img.setImageResource(R.drawable.ic_flat_play_icon);
            } else if (action.equals("play")) {
                img.setImageResource(R.drawable.ic_flat_pause_icon);
            }
        }

        /**
         * Releases the old player, builds a new one on the asset's file descriptor, prepares it
         * synchronously and starts it. openFd only works for assets stored uncompressed in the
         * APK.
         */
        private void playSound(String fileName) {


            try {
                p.release();
                p = null;
                p = new MediaPlayer();
                p.reset();

                AssetFileDescriptor afd;
                afd = getApplicationContext().getAssets().openFd(fileName);
                p.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
                // The descriptor may be closed once setDataSource has returned. If any step fails,
                // the player is not started.
                afd.close();
                p.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            p.start();
        }

        @Override
        public int getItemCount() {

            return list.length;
        }

        public class MyView extends RecyclerView.ViewHolder {


            ImageView img;
            TextView fileName;

            public MyView(View view) {
                super(view);

                fileName = view.findViewById(R.id.asset_audio_filename);
                img = view.findViewById(R.id.play_pause_button);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes this screen, and the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
