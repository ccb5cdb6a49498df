/*
 * Lists saved animations and routes list gestures through FileListViewModel: a tap opens the
 * canvas, a long press asks to confirm deletion, and the view model's cells LiveData refills the
 * adapter. The canvas is launched for a result, and when it reports an uploaded URL, this activity
 * passes that URL on as its own result and finishes. FileListAdapter draws each cell by its type
 * and shows a placeholder thumbnail until the render for that file arrives.
 */
package net.lanretra.animemaker.activity.files

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import java.io.File
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.canvas.CanvasActivity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.renderer.CachingRenderer

class FileListActivity: AppCompatActivity() {

    /**
     * Only a successful result that carries the uploaded URL extra is passed on; any other outcome
     * leaves the list open.
     */
    private val uploadActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val urlString = result.data?.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL) ?: return@registerForActivityResult
        val intent = Intent()
        intent.putExtra(Const.EXTRA_UPLOADED_ANIME_URL, urlString)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_list)
        val viewModel = ViewModelProvider(this).get(FileListViewModel::class.java)
        val cells = ArrayList<FileListCell>()
        // ArrayAdapter keeps this list as its backing store, so the clear and addAll calls below
        // edit it in place.
        val adapter = FileListAdapter(applicationContext, cacheDir, cells)
        this.adapter = adapter
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        // The third argument is the row position (named id here), which the view model receives as
        // an index into its cells.
        listView.setOnItemClickListener { _, _, id, _ ->
            viewModel.onItemClick(id.toInt())
        }
        // Returning true consumes the long press, so the click listener does not also fire.
        listView.setOnItemLongClickListener { _, _, id, _ ->
            viewModel.onItemLongClick(id.toInt())
            true
        }
        // Every emission replaces all rows; nothing is diffed.
        viewModel.cells.observe(this) { cells ->
            adapter.clear()
            adapter.addAll(cells)
            adapter.notifyDataSetChanged()
        }
        viewModel.openCanvas.observe(this) {
            openCanvas(it)
        }
        viewModel.deleteConfirm.observe(this) {
            deleteAnimeConfirm(it)
        }
        // Runs after all observers are attached.
        viewModel.onCreate()
    }

    private fun openCanvas(animeFileId: String) {
        // Launched through uploadActivityResultLauncher so the canvas result reaches the callback
        // above.
        val intent = CanvasActivity.makeIntent(animeFileId, billingManager(), this)
        uploadActivityResultLauncher.launch(intent)
    }

    private fun deleteAnimeConfirm(animeFileId: String) {
        // ViewModelProvider returns the same instance that onCreate created for this activity.
        val viewModel = ViewModelProvider(this).get(FileListViewModel::class.java)
        // Deletion happens only on the positive button; cancelling or dismissing the dialog keeps
        // the file.
        AlertDialog.Builder(this)
            .setMessage(R.string.file_list_delete_confirm_msg)
            .setCancelable(true)
            .setPositiveButton(R.string.file_list_delete_confirm_ok) { _, _ ->
                viewModel.delete(animeFileId)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private lateinit var adapter: FileListAdapter

    /**
     * Maps cells to layouts by typeId: AnimeFileCell uses file_list_item and EmptyCell uses
     * file_list_menu.
     */
    private class FileListAdapter(context: Context, private val cacheDir: File, cellItems: List<FileListCell>):
        ArrayAdapter<FileListCell>(context, R.layout.file_list_item, cellItems) {

        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val renderer = CachingRenderer(cacheDir)
        /**
         * Transparent 40x40 bitmap that is shown until a file's thumbnail is rendered.
         */
        private val placeholder = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)

        override fun getViewTypeCount() = 1
        override fun getItemViewType(position: Int) = getItem(position)?.typeId ?: EmptyCell.typeId
        /**
         * The empty row is disabled, so ListView does not report item clicks on it.
         */
        override fun isEnabled(position: Int) = getItem(position) != EmptyCell

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A missing item falls back to the empty row.
            val item = getItem(position) ?: EmptyCell
            return when (item) {
                is AnimeFileCell -> {
                    val view = getViewWithResource(convertView, R.layout.file_list_item, item.typeId)
                    setupAnimeFileView(item, view)
                    return view
                }
                is EmptyCell -> {
                    val view = getViewWithResource(convertView, R.layout.file_list_menu, item.typeId)
                    setupEmptyView(view)
                    return view
                }
            }
        }

        private fun setupEmptyView(view: View) {
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.setText(R.string.file_list_item_not_found)
        }

        private fun setupAnimeFileView(item: AnimeFileCell, view: View) {
            val animeFileId = item.animeFileId
            val labelTextView = view.findViewById<TextView>(R.id.file_list_item_label)
            val subLabelTextView = view.findViewById<TextView>(R.id.file_list_item_sub_label)
            val thumbnailImageView = view.findViewById<ImageView>(R.id.file_list_item_thumbnail)
            labelTextView.text = item.title
            subLabelTextView.text = item.subText
            // Reset to the placeholder first so a recycled row never shows the previous file's
            // thumbnail while the new one loads.
            thumbnailImageView.setImageBitmap(placeholder)
            thumbnailImageView.tag = animeFileId
            // The tag records which file this row currently shows. A recycled view receives a new
            // tag, so a late render for the earlier file fails the check and is dropped instead of
            // drawing over the new row.
            item.loadThumbnail(renderer) { fileId, bitmap ->
                if (thumbnailImageView.tag == fileId) {
                    thumbnailImageView.setImageBitmap(bitmap)
                }
            }
        }

        // Reuses convertView only when it was inflated for the same view type
        private fun getViewWithResource(convertView: View?, resource: Int, type: Int): View {
            // The root tag holds the view type, so a view inflated for type 1 is reused for
            // another AnimeFileCell but re-inflated for EmptyCell.
            return if (convertView?.tag == type) convertView
            else inflater.inflate(resource, null).also {
                it.tag = type
            }
        }

    }

}
