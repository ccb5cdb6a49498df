/*
 * Shows the frames of one file as a reorderable list and hands the user's choice back to the
 * activity that started it. onCreate reads the file id, current frame id and layer mode from the
 * launching intent and builds the view model from them. It then wires the list and the two layer
 * buttons and subscribes to the view model's events before calling onCreated. Frame changes rebind
 * the list, and the other events open a remove dialog, premium guidance or settings, or end the
 * activity with a result. A drag reorders rows on screen as it happens, and the move is passed to
 * the view model only when the drag ends.
 */
package net.lanretra.animemaker.activity.outline

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.canvas.CanvasActivity
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.activity.settings.SettingsActivity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.service.PremiumGuidance

class OutlineV2Activity : AppCompatActivity() {
    companion object{
        const val EXTRA_LAYER_MODE = "extra_layer_mode"
    }

    /**
     * Each read asks this activity's ViewModelStore for the class's default key, which returns the
     * instance that onCreate made through viewModels with its factory; it is read only from
     * callbacks that run after that.
     */
    private val viewModel: OutlineV2ViewModel get() =
        ViewModelProvider(this).get(OutlineV2ViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outline_v2)

        // If either id is missing, onCreate stops here, so the layout shows but no list, button or
        // observer is set up.
        val selectedFileId = intent.getStringExtra(Const.EXTRA_SELECTED_FILE_ID) ?: return
        val currentFrameId = intent.getStringExtra(CanvasActivity.EXTRA_CURRENT_FRAME_ID) ?: return
        // An absent extra falls back to Canvas, but a raw value that matches no LayerMode makes
        // first throw.
        val layerMode = LayerMode.values().first { layerMode ->
            layerMode.rawValue == intent.getIntExtra(EXTRA_LAYER_MODE, LayerMode.Canvas.rawValue)
        }

        // The lazy delegate runs this factory on first access, which is when the adapter below is
        // built.
        val vm: OutlineV2ViewModel by viewModels {
            val params = OutlineV2ViewModel.Params(
                fileId = selectedFileId,
                selectedFrameId = currentFrameId,
                layerMode = layerMode,
            )
            OutlineV2ViewModel.ViewModelFactory(
                billingManager = billingManager(this),
                cacheDir = cacheDir,
                params = params)
        }

        // The drag handler reads helper only when a handle is tapped, by which time
        // initRecycleView has assigned it.
        val listAdapter = OutlineRecyclerViewAdapter(
            context = this,
            resources = resources,
            dragHandleTapHandler = { holder ->
                helper.startDrag(holder)
            },
            viewModel = vm,
        )

        findViewById<RecyclerView>(R.id.list).apply {
            initRecycleView(this, listAdapter)
        }

        findViewById<Button>(R.id.canvasButton).setOnClickListener {
            vm.layerModeButtonDidTap(this, LayerMode.Canvas)
        }
        findViewById<Button>(R.id.backgroundButton).setOnClickListener {
            vm.layerModeButtonDidTap(this, LayerMode.Background)
        }

        // Any change to the frames list rebinds every row rather than diffing.
        vm.frames.observe(this) {
            listAdapter.notifyDataSetChanged()
        }

        vm.showRemoveConfirm.observe(this) { index ->
            removeFrameWithConfirm(index)
        }

        vm.showFrame.observe(this) { frame ->
            showSelectedFrame(frame)
        }

        vm.selectedLayoutMode.observe(this) { layerMode ->
            selectLayoutMode(layerMode)
        }

        vm.showPremiumGuidance.observe(this) { message ->
            showPremiumGuidance(message)
        }
        vm.startSettingActivity.observe(this) {
            startSettingActivity()
        }
        vm.showRewardedAd.observe(this) {
            showRewardedAd()
        }

        // Called after every observer is registered, so events it triggers reach the handlers
        // above.
        vm.onCreated()
    }

    private fun selectLayoutMode(layerMode: LayerMode) {
        val canvasCursor = findViewById<View>(R.id.canvasButtonCursor)
        val backgroundCursor = findViewById<View>(R.id.backgroundButtonCursor)
        when(layerMode){
            LayerMode.Canvas -> {
                canvasCursor.visibility = View.VISIBLE
                backgroundCursor.visibility = View.GONE
            }
            LayerMode.Background -> {
                canvasCursor.visibility = View.GONE
                backgroundCursor.visibility = View.VISIBLE
            }
            else -> {

            }
        }
    }

    /**
     * Shows no ad itself; it returns a result flag and closes, leaving the ad to the calling
     * activity.
     */
    private fun showRewardedAd() {
        val intent = Intent()
        intent.putExtra("extra_show_rewarded_ad", true)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Assigned inside initRecycleView's layout-manager block and shared with the drag-handle
     * callback.
     */
    private lateinit var helper: ItemTouchHelper

    private fun initRecycleView(
        recyclerView: RecyclerView,
        listAdapter: OutlineRecyclerViewAdapter,
    ) {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@OutlineV2Activity).also {
                // Dragging is allowed in all four directions; swipe flags are 0, so onSwiped is
                // never reached.
                helper = ItemTouchHelper(object :
                    ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
                        0
                    ) {
                    // Last move made by dragging, handed to the view model when the drag ends
                    var pos: OutlineV2ViewModel.Pos? = null

                    override fun onMove(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder,
                    ): Boolean {
                        // Accepting every target makes ItemTouchHelper call onMoved for each row
                        // crossed.
                        return true
                    }

                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    }

                    override fun onSelectedChanged(
                        viewHolder: RecyclerView.ViewHolder?,
                        actionState: Int,
                    ) {
                        super.onSelectedChanged(viewHolder, actionState)
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            // Dims the dragged row; clearView puts the alpha back when the drag
                            // ends.
                            viewHolder?.itemView?.alpha = 0.5f
                        }
                    }

                    override fun onMoved(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        fromPos: Int,
                        target: RecyclerView.ViewHolder,
                        toPos: Int,
                        x: Int,
                        y: Int,
                    ) {
                        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
                        // A drag across several rows keeps where it began and where it is now.
                        pos = OutlineV2ViewModel.Pos(pos?.from ?: fromPos, toPos)
                        // This moves rows in the adapter's display only; the view model's frames
                        // stay in their old order until clearView commits pos. For example,
                        // dragging row 2 down past rows 3 and 4 gives pos (2,3), then (2,4).
                        recyclerView.adapter?.notifyItemMoved(fromPos, toPos)
                    }

                    override fun clearView(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                    ) {
                        super.clearView(recyclerView, viewHolder)
                        viewHolder.itemView.alpha = 1.0f
                        // Commits the drag's move, then forgets it, so a later selection that ends
                        // without any onMoved call moves nothing.
                        viewModel.moveFrame(pos)
                        pos = null
                    }
                })
            }
            // Set after the layout manager so the divider below can read its orientation, vertical
            // by default for LinearLayoutManager.
            adapter = listAdapter
            addItemDecoration(
                DividerItemDecoration(
                    this@OutlineV2Activity,
                    (layoutManager as LinearLayoutManager).orientation
                )
            )
            // Attached last, once the adapter and layout manager are in place.
            helper.attachToRecyclerView(this)
        }
    }

    /**
     * The index goes to removeFrame only on OK; cancelling or dismissing the dialog removes
     * nothing.
     */
    private fun removeFrameWithConfirm(index: Int) {
        AlertDialog.Builder(this)
            .setMessage(R.string.outline_confirm_remove_dialog_msg)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewModel.removeFrame(index)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSelectedFrame(selectedFrame: OutlineV2ViewModel.SelectedFrame) {
        val intent = Intent()
        intent.putExtra(Const.EXTRA_OUTLINE_SELECTED_FRAME_ID, selectedFrame.frameId)
        // Uses the same extra key this activity reads in onCreate, as a raw int.
        intent.putExtra(EXTRA_LAYER_MODE, selectedFrame.layerMode.rawValue)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun showPremiumGuidance(message: String) {
        // Both buttons of the guidance report back to the view model, which decides what follows.
        PremiumGuidance.showPremiumGuidance(
            this,
            message,
            { viewModel.onWatchRewardAdButtonDidTap() },
            { viewModel.joinPremiumButtonDidTap() })
    }

    private fun startSettingActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        // Settings opens on top of this activity, which stays on the back stack without setting a
        // result.
        startActivity(intent)
    }

}
