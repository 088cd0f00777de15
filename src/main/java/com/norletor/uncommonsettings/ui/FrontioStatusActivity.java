/*
 * Shows a status table that it fetches as markdown from UncommonSettingsManager's "frontio.status"
 * function. It keeps the table fresh with a 20-second countdown: each one-second tick writes the
 * remaining seconds into the refresh button, and when the countdown finishes it calls refreshData,
 * which fetches again and restarts the countdown. onStart triggers the first fetch and onStop
 * cancels the timer. The activity closes at once with RESULT_CANCELED when the hardware config
 * lists no status fields.
 */
package com.norletor.uncommonsettings.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.UncommonSettingsManager;

public class FrontioStatusActivity extends AppCompatActivity {

    static final String TAG = "UncommonSettings.Frontio.Status";
    static final int AUTO_REFRESH_UPDATE_INTERVAL_MILLIS = 1 * 1000;
    /**
     * 20 × 1000 = 20000 ms, so the button counts down through about twenty ticks between
     * refreshes.
     */
    static final int AUTO_REFRESH_TIMEOUT_MILLIS = 20 * AUTO_REFRESH_UPDATE_INTERVAL_MILLIS;
    /**
     * Fixed window size: 6 × 120 = 720 by 4 × 120 = 480 pixels.
     */
    static final int LAYOUT_WIDTH = (int)(6.0f * 120);
    static final int LAYOUT_HEIGHT = (int)(4.0f * 120);

    MarkdownTableLayout grid;
    Handler handler = new Handler();
    CountDownTimer autoRefresh = new CountDownTimer(AUTO_REFRESH_TIMEOUT_MILLIS, AUTO_REFRESH_UPDATE_INTERVAL_MILLIS) {
        @Override
        public void onTick(long millisUntilFinished) {
            refreshButton(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            refreshData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Hardware.arrayValue("frontio.$status.$fields").isEmpty()) {
            // there is no use launching the activity if frontio doesn't provide any fields
            setResult(RESULT_CANCELED);
            // Calling finish() inside onCreate skips onStart, so refreshData never runs while grid
            // is still null.
            finish();
            return;
        }

        setContentView(R.layout.activity_frontio_status);

        grid = findViewById(R.id.grid);
        grid.setContentItemLayouts(R.layout.markdown_content_left, R.layout.markdown_content_center, R.layout.markdown_content_right);
        grid.setHeaderItemLayouts(R.layout.markdown_header_left, R.layout.markdown_header_center, R.layout.markdown_header_right);

        findViewById(R.id.dismiss).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });

        findViewById(R.id.refresh).setOnClickListener(view -> refreshData());
    }

    void refreshData() {
        // Canceling first and starting only after the fetch restarts the full 20 seconds on every
        // refresh, whether it came from the button or from onFinish.
        autoRefresh.cancel();
        Bundle result = UncommonSettingsManager.manager().invokeUncommonFunction("frontio.status", null);
        // A null result keeps the previous table on screen, and the timer still restarts.
        if (result != null) {
            grid.setMarkdown(result.getString("frontio.status"));
        }
        autoRefresh.start();
    }

    void refreshButton(long millisUntilFinished) {
        ((Button)findViewById(R.id.refresh)).setText(getString(R.string.refresh_with_time, millisUntilFinished / 1000));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops auto-refresh while the activity is not visible; onStart fetches again and restarts
        // the countdown.
        autoRefresh.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshData();
        resizeWindow();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        resizeWindow();
    }


    /**
     * Called from both onStart and onAttachedToWindow because the decor view's layout params may
     * not exist yet; each null check just returns and leaves the size unchanged.
     */
    void resizeWindow() {
        WindowManager windowManager = getWindowManager();
        if (windowManager == null) return;
        Window window = getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        if (decorView == null) return;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        if (lp == null) return;
        lp.width = LAYOUT_WIDTH;
        lp.height = LAYOUT_HEIGHT;
        windowManager.updateViewLayout(decorView, lp);
    }
}
