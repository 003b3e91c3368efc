package ir.pelravik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ir.pelravik.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the example host under Robolectric against the ad service's stand-in: taps each job's
 * button as a user would, plays the device's part (volume, the media player), and prints what each
 * job showed beside the host's own log of listener callbacks and results.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private HostActivity host;
    /**
     * Count of host log lines already printed; it only grows, so each line is printed once across
     * every wait.
     */
    private int logged;
    /**
     * Index in the host log where the current wait starts matching; only lines logged at or after
     * it count.
     */
    private int mark;

    /**
     * Each job is tapped, then awaited; tap moves the mark first, so a wait never matches a line
     * left over from an earlier job.
     */
    @Test
    public void runEveryJob() throws Exception {
        ((AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // Every media source reports a 3000 ms duration and no preparation delay, so any file a
        // job plays can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // setup() runs create, start and resume, so the banner and both downloads begin before the
        // first wait.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The banner must show and both files must finish downloading before any job is tapped.
        waitFor("banner: AdShow", "video downloaded", "audio downloaded");
        say("banner shows: " + shown(host.getWindow().getDecorView().findViewById(android.R.id.content)));

        // Each popup job is shown, its ad is tapped, and then the dialog is cancelled.
        for (String job : new String[]{"App wall", "Full ad", "Random popup"}) {
            tap(job);
            waitFor("popup: AdShow");
            // Assumes the tap opened a new dialog; otherwise this is the previous job's dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            View content = dialog.getWindow().getDecorView();
            say(job + " shows: " + shown(content));
            // The native popup marks its image with id 111; in the list layout the first row found
            // scanning ids upward from 55 is used instead.
            View ad = content.findViewById(111);
            for (int row = 55; ad == null; row++)
                ad = content.findViewById(row);
            ad.performClick();
            waitFor("popup: AdClick");
            // Returns null when the click started nothing.
            Intent opened = shadowOf(host).getNextStartedActivity();
            say("the tap opened: " + (opened == null ? "nothing" : opened.getDataString()));
            // Moves the mark past the click so the cancel wait counts only lines logged after it.
            mark = ShadowLog.getLogsForTag(HostActivity.TAG).size();
            dialog.cancel();
            waitFor("popup: AdCancel");
        }

        tap("Video");
        // The video activity is recorded rather than launched, so the run builds it from the same
        // intent.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        say("Video started VideoActivity with " + started.getStringExtra("path"));
        VideoView player = find(video.getWindow().getDecorView(), VideoView.class);
        // The shadow VideoView never plays, so the activity's own listeners are called by hand,
        // prepared before completion, with a null player.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        say("played to the end; the end view shows: " + shown(video.getWindow().getDecorView()) + "; back pressed");
        video.onBackPressed();
        // Results are not routed back by themselves; this hands the host its onActivityResult,
        // which logs "video result".
        shadowOf(host).receiveResult(started, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        waitFor("video result");

        tap("Audio");
        say("Audio plays over the host's screen");
        waitFor("audio result");
    }

    private void tap(String job) {
        say("-- tap " + job);
        mark = ShadowLog.getLogsForTag(HostActivity.TAG).size();
        List<Button> buttons = new ArrayList<>();
        collect(host.getWindow().getDecorView(), Button.class, buttons);
        for (Button button : buttons)
            if (button.getText().toString().equals(job))
                button.performClick();
    }

    /**
     * Runs the main looper until the host has logged each of lines since the last tap, printing
     * its log as it comes.
     */
    private void waitFor(String... lines) throws Exception {
        // Gives up after 15 s of wall time, printing the missing lines instead of failing the
        // test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper clock 50 ms on, running posted and delayed work
            // such as the click's one-second delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(HostActivity.TAG);
            for (; logged < log.size(); logged++)
                System.out.println("  host log: " + log.get(logged).msg);
            boolean all = true;
            for (String line : lines) {
                boolean seen = false;
                // Matches by prefix, so "video downloaded" matches "video downloaded: true".
                for (ShadowLog.LogItem item : log.subList(mark, log.size()))
                    seen |= item.msg.startsWith(line);
                all &= seen;
            }
            if (all)
                return;
            // A real pause lets work on other threads progress before the next round.
            Thread.sleep(20);
        }
        say("(not seen in time: " + String.join(", ", lines) + ")");
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** The texts, pictures and web content that root shows. */
    private static String shown(View root) {
        List<WebView> pages = new ArrayList<>();
        collect(root, WebView.class, pages);
        int web = 0;
        // Only views actually on screen count, so the banner's GONE web view is left out.
        for (WebView page : pages)
            web += page.isShown() ? 1 : 0;
        return texts(root) + ", " + pictures(root) + " picture(s), " + web + " web view(s)";
    }

    private static String texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> shown = new ArrayList<>();
        // Buttons are TextViews too; they, empty texts and hidden texts are left out.
        for (TextView view : views)
            if (view.isShown() && !(view instanceof Button) && view.getText().length() > 0)
                shown.add(view.getText().toString());
        return shown.toString();
    }

    private static int pictures(View root) {
        List<ImageView> views = new ArrayList<>();
        collect(root, ImageView.class, views);
        int shown = 0;
        for (ImageView view : views)
            shown += view.isShown() && view.getDrawable() != null ? 1 : 0;
        return shown;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Throws when root holds no view of that type.
        return found.get(0);
    }

    /**
     * Depth-first and pre-order, including root itself.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
