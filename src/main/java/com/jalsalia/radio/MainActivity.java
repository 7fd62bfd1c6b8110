/*
 * Runs the radio's main screen by connecting a media3 MediaController to RadioService's session in
 * the background, then starting and stopping playback through it once it is connected. Quality
 * changes go to the service as ACTION_SET_QUALITY start intents, while the station-in-text switch
 * writes straight into the preferences file named by RadioService. The song on air and the history
 * are read back from that same file by showSongs. showSongs runs on each onStart and on every
 * ACTION_HISTORY_UPDATED broadcast that arrives between onStart and onStop. Diagnostics collects
 * the version, quality and player state on the main thread and leaves the network checks to a
 * background thread.
 */
package com.jalsalia.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen and the session's activity: play/stop through a media controller, the song
 * on air and the history that RadioService stores, the stream quality, the station name in the
 * artist line, the diagnostics report and clearing the log.
 */
public final class MainActivity extends Activity {
    /**
     * The preferences file the service writes, shared state between it and this screen for
     * quality, songs and the station switch.
     */
    private SharedPreferences prefs;
    /**
     * Stays null until the asynchronous build completes, so the play button and diagnostics both
     * check for null before using it.
     */
    private MediaController controller;
    private Button play;
    private TextView nowPlaying;
    private TextView history;
    private TextView report;

    /** Registered only while the screen is shown. */
    private final BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSongs();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before anything else here runs, since showSongs may log a parse failure as
        // soon as onStart.
        DiagLog.init(this);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(RadioService.PREFS_NAME, MODE_PRIVATE);
        play = findViewById(R.id.play);
        nowPlaying = findViewById(R.id.now_playing);
        history = findViewById(R.id.history);
        report = findViewById(R.id.report);

        ListenableFuture<MediaController> future = new MediaController.Builder(this,
                new SessionToken(this, new ComponentName(this, RadioService.class))).buildAsync();
        // The listener runs through runOnUiThread, so controller is only ever assigned on the main
        // thread, the same thread the click handler reads it on; Futures.getUnchecked rethrows
        // there if the connection failed.
        future.addListener(() -> controller = Futures.getUnchecked(future), this::runOnUiThread);
        play.setOnClickListener(view -> {
            if (controller == null) {
                return;
            }
            // Deciding by getPlayWhenReady rather than isPlaying lets a press during buffering
            // stop playback; the label is set at once, not from player events.
            if (controller.getPlayWhenReady()) {
                controller.pause();
                play.setText("Слушать");
            } else {
                controller.play();
                play.setText("Стоп");
            }
        });

        RadioGroup quality = findViewById(R.id.quality);
        quality.setOnCheckedChangeListener((group, id) -> {
            // Any checked id other than the 320 or 32 buttons maps to 64.
            String chosen = id == R.id.quality_320 ? RadioService.QUALITY_320
                    : id == R.id.quality_32 ? RadioService.QUALITY_32 : RadioService.QUALITY_64;
            // Sending only a real change stops the setChecked in onStart from echoing the stored
            // quality back to the service.
            if (!chosen.equals(storedQuality())) {
                startService(new Intent(this, RadioService.class)
                        .setAction(RadioService.ACTION_SET_QUALITY)
                        .putExtra(RadioService.EXTRA_QUALITY, chosen));
            }
        });

        Switch stationInText = findViewById(R.id.station_in_text);
        // Defaults to off when the key was never written; apply saves asynchronously.
        stationInText.setChecked(prefs.getBoolean(RadioService.PREF_STATION_IN_TEXT, false));
        stationInText.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(RadioService.PREF_STATION_IN_TEXT, checked).apply());

        findViewById(R.id.diagnostics).setOnClickListener(view -> runDiagnostics());
        findViewById(R.id.clear_log).setOnClickListener(view -> {
            DiagLog.clear();
            report.setText("Журнал очищен");
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so updates are only received while the
        // screen is visible; on API 33 and later the receiver is marked not exported.
        IntentFilter filter = new IntentFilter(RadioService.ACTION_HISTORY_UPDATED);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(historyReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(historyReceiver, filter);
        }
        String chosen = storedQuality();
        // RadioGroup.check would first report the old button to the listener, which would send it back.
        ((RadioButton) findViewById(RadioService.QUALITY_320.equals(chosen) ? R.id.quality_320
                : RadioService.QUALITY_32.equals(chosen) ? R.id.quality_32 : R.id.quality_64)).setChecked(true);
        // Catches up on any history update broadcast while the receiver was unregistered.
        showSongs();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(historyReceiver);
        super.onStop();
    }

    /** Песня в эфире и история из настроек, которые пишет служба. */
    private void showSongs() {
        // An empty title clears the line whatever the artist holds; otherwise it reads artist,
        // dash, title.
        String title = prefs.getString(RadioService.PREF_ACTIVE_TITLE, "");
        nowPlaying.setText(title.isEmpty() ? ""
                : prefs.getString(RadioService.PREF_ACTIVE_ARTIST, "") + " — " + title);
        StringBuilder lines = new StringBuilder();
        try {
            // A missing key parses as an empty array; optString turns absent fields into empty
            // strings, and on a parse error the lines gathered so far are still shown.
            JSONArray songs = new JSONArray(prefs.getString(RadioService.PREF_HISTORY_JSON, "[]"));
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                lines.append(song.optString("author")).append(" — ")
                        .append(song.optString("title")).append('\n');
            }
        } catch (JSONException e) {
            DiagLog.w("Экран", "история не разобрана: " + e);
        }
        // trim drops the newline after the last entry.
        history.setText(lines.toString().trim());
    }

    /** The stream quality that RadioService stored last, from the screen or from the car. */
    private String storedQuality() {
        return RadioService.normalizeQuality(
                prefs.getString(RadioService.PREF_QUALITY, RadioService.QUALITY_64));
    }

    /** Diagnostics.run blocks on the network, so it runs on a thread of its own. */
    private void runDiagnostics() {
        // getLongVersionCode exists from API 28; older systems only have the int versionCode. The
        // app's own package must be found, so a miss is rethrown as unchecked.
        long versionCode;
        String versionName;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            versionName = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Quality and player state are read here on the main thread, because the controller must
        // not be touched from the worker thread below.
        String quality = storedQuality();
        String player = controller == null ? "не подключён"
                : controller.isPlaying() ? "играет" : "остановлен";
        // Placeholder text that stays until the worker posts the finished report.
        report.setText("Проверяем…");
        // The report is handed back through runOnUiThread, since views may only be changed on the
        // main thread.
        new Thread(() -> {
            String text = Diagnostics.run(this, versionCode, versionName, quality, player);
            runOnUiThread(() -> report.setText(text));
        }, "diagnostics").start();
    }
}
