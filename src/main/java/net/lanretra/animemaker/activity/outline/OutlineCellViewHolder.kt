/*
 * Holds references to one outline row's number label, thumbnail and add, remove and copy buttons,
 * looked up once at creation so each rebind reuses them without searching the view again.
 */
package net.lanretra.animemaker.activity.outline

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.lanretra.animemaker.R

class OutlineCellViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val idView: TextView = view.findViewById(R.id.item_number)
    val imageView: ImageView = view.findViewById(R.id.imageView)
    val addButton: Button = view.findViewById(R.id.AddButton)
    val removeButton: Button = view.findViewById(R.id.remove_button)
    val copyButton: Button = view.findViewById(R.id.copy_button)
}
