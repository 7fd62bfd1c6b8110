// The start: the app on its Android host (Robolectric) with the stand-in station from stubs/.
// Run it with `mvn -q -Pstart test`; it prints what the screen and the session show and writes
// target/screen.png and target/artwork.jpg.
package com.jalsalia.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import station.Station;

/**
 * Drives the whole app inside Robolectric in a single test: it plays live, follows a song change,
 * switches quality from a browsing client while the screen is stopped, then prints the screen and
 * session state and saves a rendering of the screen and the cover art.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Returns the Station server to its first song and normal responses before anything
        // connects.
        Station.control("reset");
        Application context = RuntimeEnvironment.getApplication();
        // The service is created before the screen, so the session already exists when
        // MainActivity builds its controller.
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
        // setup takes the activity through create, start and resume, which registers the history
        // receiver and marks the stored quality.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = shown.get();

        // Built after the screen's controller, so once this one is connected, that one is too.
        SessionToken token = new SessionToken(context, new ComponentName(context, RadioService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(context, token).buildAsync();
        waitFor(future::isDone);
        MediaController controller = future.get();
        TextView nowPlaying = activity.findViewById(R.id.now_playing);
        // Goes through the screen's own controller, which is connected by now because this test's
        // controller is.
        activity.findViewById(R.id.play).performClick();

        // All three must hold: playback running, the live item current, and the broadcast history
        // already shown on screen.
        waitFor(() -> controller.isPlaying() && "live".equals(controller.getCurrentMediaItem().mediaId)
                && nowPlaying.length() > 0);
        String first = nowPlaying.getText().toString();
        Station.control("next");
        // Moves the clock so the service's refresh loop polls again (again if a poll was busy).
        BooleanSupplier moved = () -> !first.contentEquals(nowPlaying.getText());
        // Up to three 12-second jumps, each followed by up to 4 s of real time for the poll's
        // network thread to post back; waitFor then allows 10 s more and fails if the text never
        // changed.
        for (int i = 0; i < 3 && !moved.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            idleUntil(moved, 4_000);
        }
        waitFor(moved);

        // While the screen is away, a car opens the quality folder and plays its last item (32 AAC+).
        shown.stop();
        ListenableFuture<MediaBrowser> car = new MediaBrowser.Builder(context, token).buildAsync();
        waitFor(car::isDone);
        ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> folder =
                car.get().getChildren("folder_quality", 0, 10, null);
        waitFor(folder::isDone);
        ImmutableList<MediaItem> qualities = folder.get().value;
        // The folder lists live_320 first and live_32 last, so the last item picks 32.
        car.get().setMediaItem(qualities.get(qualities.size() - 1));
        car.get().play();
        waitFor(() -> controller.isPlaying() && controller.getCurrentMediaItem().localConfiguration.uri
                .toString().endsWith("/32k/prog.m3u8"));
        // onStart now has to mark the 32 button from prefs and reload the songs without sending a
        // quality intent.
        shown.start();

        RadioGroup quality = activity.findViewById(R.id.quality);
        TextView history = activity.findViewById(R.id.history);
        MediaItem item = controller.getCurrentMediaItem();
        StringBuilder buttons = new StringBuilder();
        // Button names joined with commas in the order the session lists its preferences.
        for (CommandButton button : controller.getMediaButtonPreferences()) {
            buttons.append(buttons.length() == 0 ? "" : ", ").append(button.displayName);
        }
        System.out.println("Screen\n  on air:  " + nowPlaying.getText()
                + "\n  history: " + history.getText().toString().replace("\n", "\n           ")
                + "\n  quality: " + ((TextView) activity.findViewById(quality.getCheckedRadioButtonId())).getText()
                + "\nSession\n  item:    " + item.mediaId + " " + item.localConfiguration.uri
                + "\n  title:   " + item.mediaMetadata.title
                + "\n  artist:  " + item.mediaMetadata.artist
                + "\n  buttons: " + buttons);

        // Measured and laid out exactly at 1080 by 1920 so the drawing does not rely on a real
        // window.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Ends any state-change animations so the buttons are drawn in their final state.
        root.jumpDrawablesToCurrentState();
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File screenFile = new File("target/screen.png").getAbsoluteFile();
        File artFile = new File("target/artwork.jpg").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screenFile)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The artwork bytes the session carries are written unchanged.
        Files.write(artFile.toPath(), item.mediaMetadata.artworkData);
        System.out.println("Images\n  " + screenFile + "\n  " + artFile);

        // Destroys the service so its player and polling stop with the test.
        service.destroy();
    }

    /**
     * Gives the condition ten seconds and turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        if (!idleUntil(condition, 10_000)) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is in real time, because idle only runs tasks that are already due and
        // never moves the Robolectric clock.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition that is already true returns even with a
            // zero timeout, and the condition gets one last check after the deadline passes.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The short sleep lets background threads such as the service's network work post
            // their results to the main looper.
            Thread.sleep(10);
        }
    }
}
