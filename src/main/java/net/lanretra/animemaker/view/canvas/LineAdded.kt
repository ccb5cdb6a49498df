/*
 * Canvas view event that carries a Line; as a data class, it compares by that line.
 */
package net.lanretra.animemaker.view.canvas

import net.lanretra.animemaker.model.Line

data class LineAdded(val line: Line): CanvasViewEvent()
