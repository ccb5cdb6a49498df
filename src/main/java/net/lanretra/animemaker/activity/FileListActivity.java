/*
 * Lists the stored anime files as rows showing frame count, creation time and a thumbnail; a tap
 * opens a file and a long press asks before deleting it. onCreate builds the rows with
 * loadCellItems. That method also deletes files whose first frame has no lines, and it adds a
 * single Empty placeholder row when no file is left. The one FileListAdapter is refilled by
 * delete, which runs loadCellItems again. Opening a file touches it in a Realm transaction, makes
 * it the Storage current file and starts MainActivity with its id.
 */
package net.lanretra.animemaker.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lanretra.animemaker.R;
import net.lanretra.animemaker.api.Const;
import net.lanretra.animemaker.model.AnimeFile;
import net.lanretra.animemaker.model.AnimeFileKt;
import net.lanretra.animemaker.model.Storage;

public class FileListActivity extends AppCompatActivity {

    /**
     * Created in onCreate and refilled by delete, so delete must only run after onCreate has set
     * it.
     */
    private FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;
                        // Only File rows reach this listener, because isEnabled returns false for
                        // the Empty placeholder and a ListView sends no clicks for disabled rows.
                        CellItem cellItem = (CellItem) listView.getItemAtPosition(position);
                        openAnimeFile(cellItem.animeFile);
                    }
                });

        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;
                        CellItem cellItem = (CellItem) listView.getItemAtPosition(position);
                        deleteAnimeConfirm(cellItem.animeFile);
                        // Returning true consumes the long press, so the plain click listener does
                        // not also run and open the file being deleted.
                        return true;
                    }
                });

        List<CellItem> items = loadCellItems();
        adapter = new FileListAdapter(this, items);
        listView.setAdapter(adapter);
    }

    @NonNull
    private List<CellItem> loadCellItems() {
        List<CellItem> items = new ArrayList<>();
        // Rows keep the order that Storage.allFiles returns.
        for (AnimeFile file : Storage.allFiles()){
            // files whose first frame has no lines are treated as empty and removed
            if (file.getFrames().get(0).getLines().size() != 0) {
                CellItem item = new CellItem();
                item.cellType = CellType.File;
                item.animeFile = file;
                items.add(item);
            } else {
                Storage.deleteAnime(file.getId());
            }
        }
        // If, say, three files all have empty first frames, all three are deleted here and the
        // list holds only this placeholder, which getView draws with the not-found text.
        if (items.size() == 0) {
            CellItem item = new CellItem();
            item.cellType = CellType.Empty;
            items.add(item);
        }
        return items;
    }

    private void deleteAnimeConfirm(final AnimeFile animeFile) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.file_list_delete_confirm_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.file_list_delete_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(animeFile);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void delete(AnimeFile animeFile) {
        // The list is rebuilt instead of removing one row, so loadCellItems can also prune other
        // empty files and add the placeholder when the last file goes.
        Storage.deleteAnime(animeFile.getId());
        adapter.clear();
        adapter.addAll(loadCellItems());
        adapter.notifyDataSetChanged();
    }

    private void openAnimeFile(AnimeFile animeFile) {
        Log.i("file", "" + animeFile.getId());

        // touch writes to the file, so it runs inside a write transaction on the default Realm,
        // which is closed afterwards.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        animeFile.touch();
        realm.commitTransaction();
        realm.close();

        // Must happen before startActivity, because MainActivity reads Storage.currentFile() when
        // it resumes and when it updates its buttons.
        Storage.setCurrentFile(animeFile);
        Intent data = new Intent(FileListActivity.this, MainActivity.class);
        data.putExtra(Const.EXTRA_SELECTED_FILE_ID, animeFile.getId());
        startActivity(data);

    }

    /**
     * The ids, 1 for File and 2 for Empty, are what the adapter returns as item view types.
     */
    private static enum CellType {
        File(1), Empty(2);

        private final int id;

        CellType(int id) {
            this.id = id;
        }

        /**
         * Reverse lookup from id to constant that scans every value; an id with no match throws
         * IllegalArgumentException.
         */
        public static CellType valueOf(int id) {
            for (CellType cellType: values()) {
                if (cellType.id == id) return cellType;
            }
            throw new IllegalArgumentException("no such enum object for the id: " + id);
        }
    }

    /**
     * animeFile is set only for File cells; it stays null for the Empty placeholder.
     */
    private class CellItem {
        CellType cellType;
        AnimeFile animeFile;
    }

    class FileListAdapter extends ArrayAdapter<CellItem> {

        private final Context context;
        private final SimpleDateFormat dateFormat;
        private LayoutInflater inflater;

        public FileListAdapter(Context context, List<CellItem> items) {
            super(context, R.layout.file_list_item, items);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The pattern uses HH, the 24-hour clock, so 13:05 shows as 13:05.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the CellType id, so a File row gives 1 and the Empty row gives 2.
            return getItem(position).cellType.id;
        }

        @Override
        public boolean isEnabled(int position) {
            CellItem item = getItem(position);
            if (item.cellType == CellType.File) return true;
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellItem item = getItem(position);
            // Going through the id gives back the same constant that item.cellType already holds,
            // and the switch then picks the layout.
            CellType cellType = CellType.valueOf(item.cellType.id);
            View view = null;
            switch (cellType) {
                case File:
                    view = getViewWithResource(convertView, R.layout.file_list_item, cellType);
                    setupAnimeFileView(item, view);
                    break;
                case Empty:
                    view = getViewWithResource(convertView, R.layout.file_list_menu, cellType);
                    setupEmptyView(view);
                    break;
                default:
                    break;
            }
            return view;
        }

        private void setupEmptyView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(R.string.file_list_item_notfound);
        }

        private void setupAnimeFileView(CellItem item, View view) {
            AnimeFile animeFile = item.animeFile;

            TextView textView = (TextView) view.findViewById(R.id.file_list_item_label);
            // The main label is the frame count, so a file with 12 frames shows "12".
            textView.setText("" + animeFile.getFrames().size());

            TextView subTextView = (TextView) view.findViewById(R.id.file_list_item_sublabel);
            subTextView.setText(dateFormat.format(animeFile.getCreatedDate()));

            Bitmap bitmap = AnimeFileKt.createThumbnailBitmap(animeFile);
            ImageView imgView = (ImageView) view.findViewById(R.id.file_list_item_thumbnail);
            // A missing thumbnail clears the image view, so a recycled row shows no other file's
            // thumbnail.
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
            } else {
                imgView.setImageDrawable(null);
            }
        }

        // reuses the recycled view only when it was inflated for the same cell type
        @NonNull
        private View getViewWithResource(View convertView, int resource, CellType cellType) {
            View view = convertView;
            // The tag holds the CellType the view was inflated for, so a File row is never drawn
            // into an Empty layout or the other way round.
            if (view == null || (CellType) view.getTag() != cellType) {
                view = inflater.inflate(resource, null);
                view.setTag(cellType);
            }
            return view;
        }
    }
}
