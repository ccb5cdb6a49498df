/*
 * Lets the user draw strokes onto animation frames stored through Realm, and plays those frames
 * back on a transparent surface. A touch builds a Line and previews it over an offscreen bitmap of
 * strokes already committed. On release the Line is baked into that bitmap and appended to the
 * current frame's stored lines. redraw rebuilds everything from the current frame: it reloads the
 * frame's lines into the undo stack, draws the previous frame faintly underneath when not playing,
 * and repaints both surface and bitmap. The ready flag gates touch input and redraw, and callback
 * must be set first because it is called unguarded.
 */
package net.lanretra.animemaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayDeque;
import java.util.Deque;

import net.lanretra.animemaker.model.AnimeFile;
import net.lanretra.animemaker.model.AnimeFrame;
import net.lanretra.animemaker.model.AnimeLine;
import net.lanretra.animemaker.model.Line;
import net.lanretra.animemaker.service.RealmManager;

import io.realm.Realm;

/**
 * CanvasView drawn on a SurfaceView.
 */
public class SurfaceCanvasView extends android.view.SurfaceView implements SurfaceHolder.Callback, CanvasView {

    private SurfaceHolder mHolder;
    private Paint mPaint;
    /**
     * Holds the current frame's lines in draw order. redraw refills it from stored data, so undo
     * also reaches strokes from earlier sessions.
     */
    private Deque<Line> mUndoStack = new ArrayDeque<>();

    /**
     * Offscreen copy of every committed stroke on the current frame. A stroke in progress is
     * previewed by copying this bitmap and drawing only the new path on top.
     */
    private Canvas mLastDrawCanvas;
    private Bitmap mLastDrawBitmap;

    /**
     * Previous frame's lines, drawn as an onion-skin layer; left empty while playing.
     */
    private Deque<Line> prevLines = new ArrayDeque<>();

    /**
     * Stroke currently under the finger, replaced on each touch down.
     */
    private Line line;

    private DrawMode drawMode = DrawMode.Pen;

    private int penColor = Color.BLACK;
    private int penWidth = 20;

    private boolean playing = false;

    /**
     * True only between surfaceCreated and surfaceDestroyed; touch drawing and redraw lock the
     * surface only while it holds.
     */
    private boolean ready = false;
    private AnimeFile animeFile;
    private AnimeFrame currentFrame;

    private CanvasViewCallback callback;

    @NonNull
    private Handler animatingHandler = new Handler();

    @NonNull
    private Runnable animatingRunnable = new Runnable() {
        @Override
        public void run() {
            showNextFrame();

            int intervalMillSec = (int) animeFile.getIntervalMillSec();
            Log.v("canvas", "" + intervalMillSec);
            animatingHandler.postDelayed(animatingRunnable, intervalMillSec);
        }
    };

    public SurfaceCanvasView(Context context) {
        super(context);
        init();
    }

    public SurfaceCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolder = getHolder();

        // Puts the surface above the window and makes it transparent, so content behind it shows
        // wherever nothing is drawn.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        mHolder.addCallback(this);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before redraw, which returns early otherwise. The bitmap is allocated
        // here because the view size is known by now.
        ready = true;
        clearLastDrawBitmap();
        redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ready = false;
        stopPlay();
        // Releasing the bitmap lets the next surfaceCreated allocate a fresh one at the view's
        // size at that time.
        mLastDrawBitmap.recycle();
        mLastDrawBitmap = null;
        mLastDrawCanvas = null;
    }

    /**
     * Allocates the bitmap and its canvas only when absent, then wipes every pixel to transparent;
     * CLEAR mode zeroes pixels instead of blending.
     */
    private void clearLastDrawBitmap() {
        if (mLastDrawBitmap == null) {
            mLastDrawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (mLastDrawCanvas == null) {
            mLastDrawCanvas = new Canvas(mLastDrawBitmap);
        }
        mLastDrawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    private void onTouchDown(float x, float y) {
        // Eraser draws an opaque white stroke rather than removing pixels. The color and width set
        // here stay on mPaint for the move and up previews of this stroke.
        int paintColor = Color.BLACK;
        switch (drawMode) {
            case Pen:
                paintColor = penColor;
                break;
            case Eraser:
                paintColor = Color.WHITE;
                break;
        }

        mPaint.setColor(paintColor);
        mPaint.setStrokeWidth(penWidth);

        line = new Line(paintColor, penWidth);
        line.moveTo(x, y);
    }

    private void onTouchMove(float x, float y) {
        line.lineTo(x, y);
        drawLine(line.getPath());
    }

    /**
     * Bakes the finished stroke into the offscreen bitmap so later previews include it, and
     * records it for undo. It then persists the stroke to the current frame in a Realm transaction
     * before notifying the host.
     */
    private void onTouchUp(float x, float y) {
        line.lineTo(x, y);
        drawLine(line.getPath());
        mLastDrawCanvas.drawPath(line.getPath(), mPaint);
        mUndoStack.addLast(line);

        Realm.getDefaultInstance().executeTransaction(realm -> currentFrame.getLines().add(AnimeLine.Companion.from(line)));
        callback.onPagingUpdate(this);
    }

    /**
     * Repaints the whole surface on each move (clear, copy committed strokes, then the growing
     * path), because a locked surface buffer need not keep its earlier contents.
     */
    private void drawLine(Path path) {
        Canvas canvas = mHolder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(mLastDrawBitmap, 0, 0, null);

        canvas.drawPath(path, mPaint);

        mHolder.unlockCanvasAndPost(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before the surface exists declines the gesture, so no move or up events
        // follow.
        if (!ready) return false;

        // Other actions, such as cancel, are consumed but ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event.getX(), event.getY());
                break;
        }
        return true;
    }

    public void setCallback(@NonNull CanvasViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Picks the frame with editFrameId, or the first frame when the id is null, then notifies the
     * host and resets to pen mode. start does not redraw; the frame appears on the next redraw,
     * such as the one in surfaceCreated.
     */
    public void start(final AnimeFile animeFile, final String editFrameId) {
        this.animeFile = animeFile;
        if (editFrameId != null) {
            this.currentFrame = animeFile.getFrame(editFrameId);
        } else {
            this.currentFrame = animeFile.getFrames().get(0);
        }
        callback.onPagingUpdate(this);
        setDrawMode(DrawMode.Pen);
    }

    public int getTotalPageNumber() {
        return animeFile.getFrames().size();
    }

    /**
     * If currentFrame is not in the list, indexOf gives -1 and this returns 0.
     */
    public int getCurrentPageNumber() {
        return animeFile.getFrames().indexOf(currentFrame) + 1;
    }

    public void setCurrentPenColor(int penColor) {
        this.penColor = penColor;
    }

    public int getCurrentPenColor() {
        return penColor;
    }

    public int getCurrentPenWidth() {
        return penWidth;
    }

    public void setCurrentPenWidth(int penWidth) {
        this.penWidth = penWidth;
    }

    public @Nullable AnimeFrame getCurrentFrame() {
        return currentFrame;
    }

    public void setDrawMode(@NonNull DrawMode drawMode) {
        this.drawMode = drawMode;
        callback.onDrawModeChange(drawMode);
    }

    /**
     * Inserts a blank frame right after the current one and switches to it. For example, on page 2
     * (index 1) the new frame goes to index 2 and becomes page 3.
     */
    public void addFrame() {
        final AnimeFrame frame = new AnimeFrame();
        frame.setFileId(animeFile.getId());
        final int index = animeFile.getFrames().indexOf(currentFrame) + 1;
        Realm.getDefaultInstance().executeTransaction(realm -> animeFile.getFrames().add(index, frame));
        this.currentFrame = frame;
        redraw();
    }

    public void showPrevFrame() {
        this.currentFrame = currentFrame.getPrevFrame(RealmManager.Companion.getRealm());
        redraw();
    }

    public void showNextFrame() {
        this.currentFrame = currentFrame.getNextFrame(RealmManager.Companion.getRealm());
        redraw();
    }

    public void playOrPause() {
        if (this.playing) {
            stopPlay();
        } else {
            startPlay();
        }
    }

    /**
     * Running the runnable directly shows the next frame at once, instead of after one interval.
     */
    private void startPlay() {
        this.playing = true;
        animatingRunnable.run();
        callback.onPlayStateChanged(this.playing);
    }

    /**
     * Removing the pending runnable ends the self-reposting loop.
     */
    private void stopPlay() {
        this.playing = false;
        animatingHandler.removeCallbacks(animatingRunnable);
        callback.onPlayStateChanged(this.playing);
    }

    /**
     * Removes the last line from the stored frame and from the in-memory stack. The redraw then
     * refills the stack from storage, so the two stay in step.
     */
    public void undo() {

        if (!isUndoable()) return;

        Realm.getDefaultInstance().executeTransaction(realm -> currentFrame.getLines().remove(currentFrame.getLines().size() - 1));
        mUndoStack.removeLast();
        redraw();
    }

    public boolean isUndoable() {
        return !mUndoStack.isEmpty();
    }

    /**
     * Full repaint of the surface and the offscreen bitmap from stored data, so that later stroke
     * previews start from the same image.
     */
    private void redraw() {
        if (!ready) return;

        prevLines.clear();
        if (!this.playing) {
            AnimeFrame prev = currentFrame.getPrevFrame(RealmManager.Companion.getRealm());
            // The onion skin is skipped when the previous-frame lookup returns the current frame
            // itself.
            if (prev != currentFrame) {
                prevLines.addAll(Line.createLines(prev));
            }
        }

        mUndoStack.clear();
        mUndoStack.addAll(Line.createLines(currentFrame));

        Canvas canvas = mHolder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        clearLastDrawBitmap();

        // Previous-frame strokes are drawn light gray, except white eraser strokes, which stay
        // white so they still cover what they covered.
        for (Line line: prevLines) {
            if (line.getColor() == Color.WHITE) {
                mPaint.setColor(Color.WHITE);
            } else {
                mPaint.setColor(Color.LTGRAY);
            }
            mPaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(line.getPath(), mPaint);
            mLastDrawCanvas.drawPath(line.getPath(), mPaint);
        }

        // The current frame's own strokes are drawn last, in their own colors and widths, on top
        // of the onion skin.
        for (Line line: mUndoStack) {
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(line.getPath(), mPaint);
            mLastDrawCanvas.drawPath(line.getPath(), mPaint);
        }
        mHolder.unlockCanvasAndPost(canvas);

        // Every frame change, including each playback step, ends with a paging update so the
        // host's page counters follow.
        callback.onPagingUpdate(this);
    }
}
