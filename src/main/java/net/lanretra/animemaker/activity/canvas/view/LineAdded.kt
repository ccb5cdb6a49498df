/*
 * Canvas view event that carries a newly added Line, as a CanvasViewEvent subtype.
 */
package net.lanretra.animemaker.activity.canvas.view

import net.lanretra.animemaker.model.Line

data class LineAdded(val line: Line): CanvasViewEvent()
