/*
 * Canvas view event with no payload, so one shared singleton instance serves every use.
 */
package net.lanretra.animemaker.view.canvas

object LineUpdated: CanvasViewEvent()
