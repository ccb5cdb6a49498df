/*
 * Single row showing the not-found message, using view type 2.
 */
package net.lanretra.animemaker.activity.files

object EmptyCell: FileListCell(2)
