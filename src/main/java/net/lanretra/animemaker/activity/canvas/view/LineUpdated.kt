/*
 * CanvasViewEvent with no data that signals a line changed; it is one shared instance.
 */
package net.lanretra.animemaker.activity.canvas.view

object LineUpdated: CanvasViewEvent()
