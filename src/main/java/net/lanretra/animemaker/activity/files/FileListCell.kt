/*
 * Base of the file list rows, where typeId picks each cell's layout and recycling type.
 */
package net.lanretra.animemaker.activity.files

sealed class FileListCell(val typeId: Int)
