/*
 * List row for one saved animation, using view type 1.
 */
package net.lanretra.animemaker.activity.files

data class AnimeFileCell(
    val animeFileId: String,
    val title: String,
    val subText: String
): FileListCell(1)
