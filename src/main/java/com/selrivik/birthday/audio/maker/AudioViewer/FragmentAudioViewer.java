/*
 * Lists the audio files in an app folder on external storage. On view creation a progress dialog
 * shows while a worker thread collects the files through CommonUtils and builds one FileInfoModel
 * per file with size, duration and created date. Back on the UI thread the rows are sorted newest
 * first, handed to the adapter, and the empty-folder message is shown or hidden. Tapping a row
 * opens the file in an outside player through ACTION_VIEW. Each row's options menu either deletes
 * the file after a confirmation dialog or shares it through a chooser.
 */
package com.selrivik.birthday.audio.maker.AudioViewer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selrivik.birthday.audio.maker.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentAudioViewer extends Fragment {
    RecyclerviewFileInfoAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Filled on the worker thread, then read on the UI thread for the empty check.
     */
    List<File> audioList;
    private final String TAG = FragmentAudioViewer.class.getName();
    TextView txt;
    /**
     * One row per file in audioList, in the same order until the UI thread sorts it; the adapter
     * holds this same list object.
     */
    List<FileInfoModel> sRecycleList;
    LinearLayoutManager linearLayoutManager;
    private ProgressDialog pd;

    public FragmentAudioViewer() {
        // Required empty public constructor
    }

    /**
     * Set to the adapter's list when any row is tapped; being static, it holds one value for every
     * instance of this fragment.
     */
    public static List<FileInfoModel> pData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fragment_audio_viewer, container, false);
        // txt, pd and the lists from initView must exist before backgroundTasks, since its
        // UI-thread part uses them.
        txt = v.findViewById(R.id.no_file_msg);
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        initView(v);
        backgroundTasks();
        return v;
    }

    @Override
    public void onDestroyView() {
        // A listing that is still running when the screen goes must not leave its dialog behind.
        pd.dismiss();
        super.onDestroyView();
    }

    /**
     * Fresh lists for each created view. The layout manager is made here but attached to the
     * RecyclerView only when results arrive.
     */
    private void initView(View v) {
        audioList = new ArrayList<>();
        sRecycleList = new ArrayList<>();
        audioList.clear();
        sRecycleList.clear();
        recyclerView = v.findViewById(R.id.audio_recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());

    }

    public void backgroundTasks() {
        // Folder scanned: the external storage root, then the APP_FOLDER_NAME string, with a
        // trailing slash, as in "<root>/<folder>/".
        String outputPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME) + "/";
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // audioList is handed to listFilesAudio to fill, and the loop below reads whatever
                // it then holds.
                CommonUtils.listFilesAudio(outputPath, audioList);
                for (int i = 0; i < audioList.size(); i++) {
                    // Each file becomes one row typed "AUDIO", with size, duration and created
                    // date from CommonUtils; this file reading stays off the main thread.
                    FileInfoModel fm = new FileInfoModel("AUDIO",
                            audioList.get(i).getName(),
                            audioList.get(i).getAbsolutePath(),
                            CommonUtils.getFileSize(audioList.get(i).getAbsolutePath()),
                            CommonUtils.getAudioDurationFileInfo(getActivity(), audioList.get(i).getAbsolutePath()),
                            CommonUtils.getFileCreatedDate(audioList.get(i).getAbsolutePath())
                    );
                    sRecycleList.add(fm);
                }
                // The screen may be gone by now; then there is nothing to show the list in.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Views are touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty folder shows the message; INVISIBLE hides it but keeps its
                        // layout space.
                        if (audioList.size() == 0) {
                            txt.setVisibility(View.VISIBLE);
                        } else {
                            txt.setVisibility(View.INVISIBLE);
                        }
                        recyclerView.setLayoutManager(linearLayoutManager);
                        // Sorts newest first. Each date is parsed with a 12-hour pattern plus an
                        // AM/PM marker, and o2 is compared to o1, so for two rows on the same day
                        // at 09:15 PM and 10:00 AM the PM row comes first. Dates equal to the
                        // minute compare equal, and Collections.sort is stable, so those rows keep
                        // their listing order. A date that fails to parse stops the sort with an
                        // IllegalArgumentException.
                        Collections.sort(sRecycleList, new Comparator<FileInfoModel>() {
                            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

                            @Override
                            public int compare(FileInfoModel o1, FileInfoModel o2) {
                                try {
                                    return f.parse(o2.getFileCreatedDate()).compareTo(f.parse(o1.getFileCreatedDate()));
                                } catch (ParseException e) {
                                    throw new IllegalArgumentException(e);
                                } catch (NullPointerException exception) {
                                    throw new NullPointerException();
                                }
                            }
                        });
                        // The adapter gets sRecycleList itself, so deletions in the adapter shrink
                        // this list too.
                        adapter = new RecyclerviewFileInfoAdapter(getActivity(), sRecycleList);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // The dialog is shown before the thread starts and cancelled here, after
                        // the adapter is set, or in onDestroyView if the screen goes first.
                        pd.cancel();

                    }
                });
            }
        });
        pd.show();
        thread.start();


    }

    /**
     * An inner class, so its clicks call the fragment's startActivity and write the static pData.
     */
    public class RecyclerviewFileInfoAdapter extends RecyclerView.Adapter<RecyclerviewFileInfoAdapter.FileInfoViewHolder> {
        Context c;
        private List<FileInfoModel> list;

        public RecyclerviewFileInfoAdapter(Context c, List<FileInfoModel> list) {
            this.c = c;
            // The list reference is kept as given, not copied.
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public FileInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_info_recyclerview_layout, parent, false);
            return new FileInfoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull FileInfoViewHolder holder, int position) {
            // The listeners below capture this row's model and position. After a delete,
            // notifyDataSetChanged rebinds every row, so each captured position is renewed.
            FileInfoModel model = list.get(position);
            holder.fileName.setText(model.getFileName());
            holder.filesize.setText(model.getFileSize());
            holder.fileDuration.setText(model.getDuration());
            holder.rel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pData = list;
                    Intent playAudioIntent = new Intent();
                    playAudioIntent.setAction(android.content.Intent.ACTION_VIEW);
                    if (MyConstants.currentapiVersion >= 24) {
                        Uri uri = FileProvider.getUriForFile(
                                c, "com.selrivik.birthday.song.maker.provider"
                                , new File(model.getFilePath()));
                        playAudioIntent.setDataAndType(uri, "audio/*");
                        playAudioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(playAudioIntent);
                    } else {
                        Uri data = Uri.parse("file://" + model.getFilePath());
                        playAudioIntent.setDataAndType(data, "audio/*");
                        startActivity(playAudioIntent);
                    }

                }
            });
            holder.img_opt_btn.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(View v) {
                    // The themed wrapper gives the popup the PopupMenu style.
                    Context wrapper = new ContextThemeWrapper(c, R.style.PopupMenu);
                    PopupMenu popup = new PopupMenu(wrapper, v);
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Unknown items return false, leaving the event unconsumed.
                            boolean returnVal = true;
                            switch (item.getItemId()) {
                                case R.id.menu_delete: {
                                    new MaterialDialog.Builder(c)
                                            .title("Confirm Delete")
                                            .content("Are you sure you want to delete this audio?")
                                            .positiveText("Yes,delete it!")
                                            .negativeText("Cancel")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // The delete runs in this order: through the
                                                    // provider Uri, then from the adapter list with a
                                                    // redraw, then the matching media store row, then
                                                    // the file on disk.
                                                    File f = new File(model.getFilePath());
                                                    Uri uri = FileProvider.getUriForFile(c, c.getResources().getString(R.string.file_provider_authority), f);
                                                    c.getContentResolver().delete(uri, null, null);
                                                    list.remove(position);
                                                    notifyDataSetChanged();
                                                    refreshStorageAfterDelete(c, f.getAbsolutePath());
                                                    f.delete();
                                                    Toasty.success(c, "File Deleted!", Toast.LENGTH_SHORT, true).show();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                    break;
                                }
                                case R.id.menu_share: {
                                    File file = new File(model.getFilePath());
                                    // A content Uri with a read grant, as a raw file Uri may not leave the app.
                                    Uri uri_share = FileProvider.getUriForFile(c, c.getResources().getString(R.string.file_provider_authority), file);
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("audio/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri_share);
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    c.startActivity(Intent.createChooser(share, "Share this audio"));
                                    break;
                                }

                                default:
                                    returnVal = false;
                            }

                            return returnVal;
                        }
                    });
                    // MenuPopupHelper is restricted library API, hence the SuppressLint. It lets
                    // the menu show item icons, which PopupMenu alone does not, and aligns the
                    // menu to the anchor's end edge.
                    MenuPopupHelper menuHelper1 = new MenuPopupHelper(wrapper, (MenuBuilder) popup.getMenu(), v);
                    menuHelper1.setForceShowIcon(true);
                    menuHelper1.setGravity(Gravity.END);
                    menuHelper1.show();
                }
            });


        }

        public class FileInfoViewHolder extends RecyclerView.ViewHolder {
            TextView fileName, filesize, fileDuration;
            ImageButton img_opt_btn;
            RelativeLayout rel;

            private FileInfoViewHolder(View itemView) {
                super(itemView);
                fileName = itemView.findViewById(R.id.audioTitleView);
                filesize = itemView.findViewById(R.id.audioSizeNew);
                fileDuration = itemView.findViewById(R.id.audioDuration);
                img_opt_btn = itemView.findViewById(R.id.popup_menu);
                rel = itemView.findViewById(R.id.audio_main_layout);
            }
        }

        /**
         * Finds the media store audio row whose DATA column equals path. When one exists, a scan
         * broadcast is sent for its content Uri and the row is deleted; with no match, only the
         * cursor is closed.
         */
        private void refreshStorageAfterDelete(Context context, String path) {
            final String[] projection = {MediaStore.Audio.Media._ID};
            final String selection = MediaStore.Audio.Media.DATA + " = ?";
            final String[] selectionArgs = new String[]{path};
            Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = c.getContentResolver();
            // From here on c is this cursor, not the adapter's Context; the line above still reads
            // the field.
            Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(deleteUri);
                context.sendBroadcast(scanIntent);
                contentResolver.delete(deleteUri, null, null);
            }
            c.close();
        }
    }

}
