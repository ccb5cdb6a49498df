/*
 * Drawing screen for Storage's current anime file. A CanvasView holds the frames and reports
 * paging, playback and draw-mode changes through a callback, which dims or swaps toolbar buttons.
 * Buttons call canvas actions or open the color-and-width dialog, the speed dialog, the upload
 * screen and the outline screen. onResume starts the canvas on Storage.currentFile() at
 * startupFrameId, which onActivityResult sets when the outline screen returns a frame; Android
 * delivers that result before onResume, so the chosen frame takes effect on return. An upload
 * result opens RootActivity with the returned URL.
 */
package net.lanretra.animemaker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.lanretra.animemaker.R;
import net.lanretra.animemaker.activity.outline.OutlineV3Activity;
import net.lanretra.animemaker.activity.root.RootActivity;
import net.lanretra.animemaker.api.Const;
import net.lanretra.animemaker.model.AnimeFile;
import net.lanretra.animemaker.model.Storage;
import net.lanretra.animemaker.view.CanvasView;

public class MainActivity extends AppCompatActivity {

    /**
     * Extra keys put on the intents for UploadActivity and OutlineV3Activity, carrying the canvas
     * size and the id of the frame being shown.
     */
    public static final String EXTRA_CURRENT_FRAME_ID = "extra_current_frame_id";
    public static final String EXTRA_CANVAS_WIDTH = "extra_canvas_width";
    public static final String EXTRA_CANVAS_HEIGHT = "extra_canvas_height";

    private TextView pagingTextView;
    private ImageButton penButton;
    private ImageButton eraserButton;
    private ImageButton colorButton;
    private ImageButton undoButton;
    private CanvasView canvasView;
    private ImageButton playButton;
    private ImageButton addButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton fileButton;
    private ImageButton speedButton;
    private ImageButton outlineButton;
    /**
     * Stays null until the outline screen returns a frame, and that id is then passed to every
     * later canvas.start in onResume.
     */
    @Nullable private String startupFrameId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("main", "onCreate");

        setContentView(R.layout.activity_main);

        canvasView = (CanvasView) findViewById(R.id.CanvasView);
        canvasView.setCallback(new CanvasView.CanvasViewCallback() {
            @Override
            public void onPagingUpdate(CanvasView canvasView) {
                int totalPage = canvasView.getTotalPageNumber();
                // Page text is current over total, for example "3/10".
                String str = canvasView.getCurrentPageNumber() + "/" + totalPage;
                TextView pagingTextView = (TextView) findViewById(R.id.PagingText);
                pagingTextView.setText(str);

                boolean isUndoable = canvasView.isUndoable();
                // When nothing can be undone, the undo button fades to a quarter of full opacity
                // and is disabled.
                undoButton.setAlpha(isUndoable ? 1.0f : 0.25f);
                undoButton.setEnabled(isUndoable);
            }

            @Override
            public void onPlayStateChanged(Boolean isPlaying) {
                updateControlButtons(isPlaying);
            }

            @Override
            public void onDrawModeChange(CanvasView.DrawMode mode) {
                updateButtonStatus(penButton, mode == CanvasView.DrawMode.Pen);
                updateButtonStatus(eraserButton, mode == CanvasView.DrawMode.Eraser);
            }

            private void updateButtonStatus(ImageButton button, Boolean selected) {
                // The selected tool shows at full opacity and the other at 0.25, so pen and eraser
                // never look selected at the same time.
                float alpha = selected ? 1.0f : 0.25f;
                button.setAlpha(alpha);
            }
        });

        // upload
        findViewById(R.id.UploadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUploadActivity();
            }
        });

        // pen
        penButton = (ImageButton) findViewById(R.id.PenButton);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.setDrawMode(CanvasView.DrawMode.Pen);
            }
        });

        // eraser
        eraserButton = (ImageButton) findViewById(R.id.EraserButton);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.setDrawMode(CanvasView.DrawMode.Eraser);
            }
        });

        // color
        findViewById(R.id.ColorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorDialog();
            }
        });

        // undo
        undoButton = (ImageButton) findViewById(R.id.UndoButton);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.undo();
            }
        });

        // play
        playButton = (ImageButton) findViewById(R.id.PlayButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.playOrPause();
            }
        });

        // add
        addButton = (ImageButton) findViewById(R.id.AddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.addFrame();
                // Called again after adding a frame because updateControlButtons recounts the
                // frames of Storage.currentFile() to decide whether play, prev and next are
                // enabled.
                updateControlButtons(false);
            }
        });

        // prev
        prevButton = (ImageButton) findViewById(R.id.PrevButton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.showPrevFrame();
            }
        });

        // next
        nextButton = (ImageButton) findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.showNextFrame();
            }
        });

        // speed
        speedButton = (ImageButton) findViewById(R.id.SpeedButton);
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedDialog();
            }
        });

        // outline
        outlineButton = (ImageButton) findViewById(R.id.OutlineButton);
        outlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOutline();
            }
        });

        // admob
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Reserves the smart-banner height for the current screen before the ad loads, so the
        // layout keeps its height while the ad is loading.
        mAdView.setMinimumHeight(AdSize.SMART_BANNER.getHeightInPixels(this));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Puts the toolbar in its not-playing state before any callback from the canvas arrives.
        updateControlButtons(false);

        canvasView.setDrawMode(CanvasView.DrawMode.Pen);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("main", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("main", "onResume");

        CanvasView canvas = (CanvasView)findViewById(R.id.CanvasView);
        // Restarts the canvas on every resume with the file Storage holds now, at startupFrameId
        // when it was set.
        canvas.start(Storage.currentFile(), startupFrameId);
        updateControlButtons(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MainActivityKt.ext_onWindowFocusChanged(this, canvasView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("main", "onActivityResult");

        switch(requestCode) {
            // Request codes must match those passed to startActivityForResult: upload and outline;
            // file selection is not started here.
            case Const.REQUEST_CODE_UPLOAD:
                if (resultCode == RESULT_OK) {
                    String animeUrl = data.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL);
                    startWebViewActivity(animeUrl);
                }
                break;
            case Const.REQUEST_CODE_FILE_SELECTED:
                if (resultCode == RESULT_OK) {
                    String fileId = data.getStringExtra(Const.EXTRA_SELECTED_FILE_ID);
                    // A file-selection result is only logged here; no state changes.
                    Log.i("main", "selected:" + fileId);
                }
                break;
            case Const.REQUEST_CODE_SELECT_FRAME:
                if (resultCode == RESULT_OK) {
                    String frameId = data.getStringExtra(Const.EXTRA_OUTLINE_SELECTED_FRAME_ID);
                    Log.i("main", "selected frame:" + frameId);
                    // Kept in the field and applied by canvas.start in the onResume that follows.
                    startupFrameId = frameId;
                }
                break;
        }
    }

    private void startWebViewActivity(String animeUrl) {
        Log.i("main", "uploaded:" + animeUrl);
        Intent data = new Intent(this, RootActivity.class);
        // RootActivity receives the uploaded anime's address under the plain key "url".
        data.putExtra("url", animeUrl);
        startActivity(data);
    }

    private void updateControlButtons(Boolean isPlaying) {
        // While playing, the toolbar, navigation, add and outline controls are hidden and only the
        // speed button shows; when stopped it is the reverse.
        findViewById(R.id.toolbar).setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        playButton.setImageResource(isPlaying ? R.drawable.control_pause : R.drawable.control_play);
        prevButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        addButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        outlineButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        speedButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        // Play, prev and next need at least two frames; with one frame they are disabled and drawn
        // at half opacity.
        boolean enabled = Storage.currentFile().getFrames().size() > 1;
        playButton.setEnabled(enabled);
        prevButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.5f;
        playButton.setAlpha(alpha);
        prevButton.setAlpha(alpha);
        nextButton.setAlpha(alpha);
    }

    private void showUploadActivity() {
        Intent intent = new Intent(this, UploadActivity.class);
        // The upload screen gets the canvas size in pixels, read from the view as it is laid out
        // now.
        intent.putExtra(EXTRA_CANVAS_WIDTH, canvasView.getWidth());
        intent.putExtra(EXTRA_CANVAS_HEIGHT, canvasView.getHeight());
        startActivityForResult(intent, Const.REQUEST_CODE_UPLOAD);
    }

    private void showColorDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.tool_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        // The title bar is removed before show, which Android needs for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // width
        SeekBar widthBar = (SeekBar) dialogView.findViewById(R.id.penWidthSeekBar);
        // The slider has ten steps for pen widths 0 to 90 in tens; a width of 35 opens at step 3,
        // and moving to step 3 sets the width to 30.
        widthBar.setMax(9);
        int penWidth = canvasView.getCurrentPenWidth();
        widthBar.setProgress(penWidth / 10);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int width = seekBar.getProgress();
                canvasView.setCurrentPenWidth(width * 10);
                Log.v("toolDialog", "onProgressChanged" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("toolDialog", "onStopTrackingTouch");
                // Letting go of the slider dismisses the dialog, so a width change also closes the
                // color picker.
                dialog.dismiss();
            }
        });

        // color
        List<Integer> colors = new ArrayList<Integer>();
        // The first pass steps each channel by 255, adding the 8 corner colors (black, white and
        // the primaries and secondaries) first in the grid.
        for (int r = 0; r <= 0xff; ) {
            for (int g = 0; g <= 0xff; ) {
                for (int b = 0; b <= 0xff; ) {
                    colors.add(Color.rgb(r, g, b));
                    b += 0xff;
                }
                g += 0xff;
            }
            r += 0xff;
        }
        // The second pass steps each channel by 85 (0, 85, 170, 255), which gives 64 colors; the
        // contains check skips the 8 already added, so the grid holds 64 swatches in total.
        for (int r = 0; r <= 0xff; ) {
            for (int g = 0; g <= 0xff; ) {
                for (int b = 0; b <= 0xff; ) {
                    Integer color = Color.rgb(r, g, b);
                    if (!colors.contains(color)) {
                        colors.add(color);
                    }
                    b += 0x55;
                }
                g += 0x55;
            }
            r += 0x55;
        }
        class ColorPickerAdapter extends ArrayAdapter<Integer> {
            private List<Integer> colors;

            public ColorPickerAdapter(Context context, int resourceId, List<Integer> colors) {
                super(context, resourceId, colors);
                this.colors = colors;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is only recolored, and its selection mark is reset each time, so
                // a reused cell never keeps an earlier mark.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.tool_color_picker_cell, null);
                }
                int color = colors.get(position);
                convertView.setBackgroundColor(color);

                // Only the swatch whose int value equals the current pen color shows the selection
                // mark.
                boolean current = canvasView.getCurrentPenColor() == color;
                convertView.findViewById(R.id.color_select).setVisibility(current ? View.VISIBLE : View.GONE);

                return convertView;
            }
        }

        ColorPickerAdapter adapter = new ColorPickerAdapter(getApplicationContext(),
                R.layout.tool_color_picker_cell, colors);
        GridView gridView = (GridView)dialogView.findViewById(R.id.colorPickerGridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        GridView grid = (GridView) parent;
                        Integer color = (Integer) grid.getItemAtPosition(position);
                        canvasView.setCurrentPenColor(color);
                        // The pen button is tinted with the chosen color so the current color
                        // shows on the toolbar.
                        penButton.setColorFilter(color);
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void showSpeedDialog() {
        final AnimeFile animeFile = Storage.currentFile();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.speed_dialog, null);
        final SeekBar speedBar = (SeekBar) dialogView.findViewById(R.id.speedSeekBar);
        speedBar.setMax(9);
        // Steps 0 to 9 map to speeds 1 to 10, so a file at speed 5 opens at step 4.
        speedBar.setProgress(animeFile.getSpeed() - 1);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.fps, animeFile.getFps()))
                .setView(dialogView).create();
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int speed = seekBar.getProgress();
                Log.v("speedDialog", "onProgressChanged" + progress);
                // Each slider move writes the new speed in its own short Realm write transaction,
                // so the file's speed changes while the user drags.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                animeFile.setSpeed(speed + 1);
                realm.commitTransaction();
                realm.close();

                // The title is rebuilt from animeFile.getFps() after the write, so it shows the
                // frame rate for the speed just saved.
                dialog.setTitle(getString(R.string.fps, animeFile.getFps()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("speedDialog", "onStartTrackingTouch:");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("speedDialog", "onStopTrackingTouch");
                // Letting go of the slider closes the dialog, so one drag sets the speed.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showOutline() {
        Intent intent = new Intent(this, OutlineV3Activity.class);
        intent.putExtra(EXTRA_CANVAS_WIDTH, canvasView.getWidth());
        intent.putExtra(EXTRA_CANVAS_HEIGHT, canvasView.getHeight());
        // The outline screen gets the canvas size and current frame so it can lay out and
        // highlight frames; its pick comes back under REQUEST_CODE_SELECT_FRAME.
        intent.putExtra(EXTRA_CURRENT_FRAME_ID, canvasView.getCurrentFrame().getId());
        // The selected frame comes back through onActivityResult and is applied when the canvas
        // restarts in onResume.
        startActivityForResult(intent, Const.REQUEST_CODE_SELECT_FRAME);
    }

}
