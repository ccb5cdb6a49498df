/*
 * Sealed base type for canvas view events, so a when over them can be exhaustive.
 */
package net.lanretra.animemaker.view.canvas

sealed class CanvasViewEvent
