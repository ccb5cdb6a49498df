/*
 * Contract for an animation drawing canvas. The host registers a callback, then calls start with a
 * file and an optional frame id. After that it drives paging, pen settings, undo and playback, and
 * the canvas reports page, draw-mode and play-state changes back through the callback.
 */
package net.lanretra.animemaker.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.lanretra.animemaker.model.AnimeFile;
import net.lanretra.animemaker.model.AnimeFrame;

/**
 * Common operations of a drawing canvas for animation frames.
 */
public interface CanvasView {

    enum DrawMode {
        Pen, Eraser
    }

    /**
     * SurfaceCanvasView calls these methods without a null check from start, drawing, paging and
     * playback, so setCallback must come before any of them.
     */
    interface CanvasViewCallback {
        void onPagingUpdate(CanvasView canvasView);

        void onDrawModeChange(DrawMode drawMode);

        void onPlayStateChanged(Boolean isPlaying);
    }

    void setCallback(@NonNull CanvasViewCallback callback);

    void start(final AnimeFile animeFile, final String editFromOriginFrameId);

    int getTotalPageNumber();

    /**
     * The page number is 1-based, and the total is the number of frames in the file.
     */
    int getCurrentPageNumber();

    void setCurrentPenColor(int penColor);

    int getCurrentPenColor();

    int getCurrentPenWidth();

    void setCurrentPenWidth(int penWidth);

    @Nullable
    AnimeFrame getCurrentFrame();

    void setDrawMode(@NonNull DrawMode drawMode);

    void addFrame();

    void showPrevFrame();

    void showNextFrame();

    void playOrPause();

    void undo();

    boolean isUndoable();

    int getWidth();

    int getHeight();
}
