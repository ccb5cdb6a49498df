/*
 * Feeds the outline list from the view model's frames, creating one row per frame and binding its
 * label, thumbnail, selection background and buttons. Row creation connects the drag handle to the
 * caller-supplied handler. Binding loads the thumbnail asynchronously and routes thumbnail taps
 * and button clicks back to the view model, by frame id or by adapter position. The item count and
 * binding both read the same frames value, so a null list shows no rows.
 */
package net.lanretra.animemaker.activity.outline

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import net.lanretra.animemaker.R

class OutlineRecyclerViewAdapter(
        val context: Context,
        val resources: Resources,
        val dragHandleTapHandler: (RecyclerView.ViewHolder) -> Unit,
        val viewModel: OutlineV2ViewModel
): RecyclerView.Adapter<OutlineCellViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OutlineCellViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.fragment_outline_v2_item, parent, false)

        val holder = OutlineCellViewHolder(view)

        // Reacts on touch-down rather than on click so a drag can start at once; returning true
        // consumes every event on the handle.
        view.findViewById<ImageView>(R.id.dragHandle).setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                v.performClick()
                dragHandleTapHandler(holder)
            }
            true
        }

        return holder
    }

    override fun getItemCount(): Int {
        return viewModel.frames.value?.size ?: 0
    }

    override fun onBindViewHolder(holder: OutlineCellViewHolder, position: Int) {
        val value = viewModel.frames.value
        if (value != null) {
            val frame = value[position]
            // A null entry leaves the row's views and listeners as they were last bound.
            if (frame != null) {
                holder.idView.text = frame.indexLabel
                val frameId = frame.frameId
                // The tag lets the callback detect a recycled row: if this holder is rebound to
                // frame B before frame A's thumbnail arrives, the tag no longer equals A and that
                // bitmap is dropped.
                holder.imageView.tag = frameId
                // Clears the previous frame's image so a recycled row shows nothing while loading.
                holder.imageView.setImageDrawable(null)

                viewModel.getThumbnailBitmapAsync(frameId) {
                    if (holder.imageView.tag != frameId) {
                        return@getThumbnailBitmapAsync
                    }

                    // The view may have been rebound to another frame in the meantime.
                    holder.imageView.setImageBitmap(it)
                }
                updateBackground(holder.imageView, frame.isSelected)
                // Pressing highlights the thumbnail at once, releasing opens the frame, and a
                // cancel restores the selection state captured at bind time.
                holder.itemView.findViewById<ImageView>(R.id.imageView).setOnTouchListener { v, e ->
                    v.performClick()
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            updateBackground(v, true)
                        }
                        MotionEvent.ACTION_UP ->{
                            viewModel.show(frameId)
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            updateBackground(v, frame.isSelected)
                        }
                    }
                    true
                }
                holder.addButton.isEnabled = frame.isAddable
                holder.addButton.setOnClickListener {
                    // Uses the position from the most recent bind.
                    viewModel.addFrame(context, position)
                }
                holder.removeButton.isEnabled = frame.isRemovable
                holder.removeButton.setOnClickListener {
                    viewModel.removeFrameWithConfirm(position)
                }
                holder.copyButton.isEnabled = frame.isCopyable
                holder.copyButton.setOnClickListener {
                    viewModel.copyFrame(context, position)
                }
            }
        }
    }

    /**
     * If the drawable can't be loaded, the view keeps its current background.
     */
    private fun updateBackground(view: View, isSelected: Boolean) {
        val id = if (isSelected) R.drawable.outline_thumb_selected else R.drawable.outline_thumb
        ResourcesCompat.getDrawable(resources, id, null)?.let {
            view.background = it
        }
    }
}
