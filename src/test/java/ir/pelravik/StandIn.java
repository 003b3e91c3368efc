package ir.pelravik;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' side of the ad service's stand-in: its request log, waiting for the main looper, and
 * the host's token and the library's static state set as a fresh host would have them.
 */
final class StandIn {
    /**
     * Set by the build; the service appends one line per request it got.
     */
    static final File LOG = new File(System.getProperty("stubs.log"));
    /**
     * Only lines written after this object was made count, so make it before the action under
     * test.
     */
    private final long mark = LOG.length();

    /** The requests the stand-in printed since this object was made. */
    List<String> requests() throws Exception {
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile log = new RandomAccessFile(LOG, "r")) {
            log.seek(mark);
            String line;
            // readLine maps each byte to one char, so non-ASCII text does not come back as UTF-8.
            while ((line = log.readLine()) != null)
                lines.add(line);
        }
        return lines;
    }

    /** The requests to path whose parameters hold every one of parts. */
    List<String> received(String path, String... parts) throws Exception {
        List<String> found = new ArrayList<>();
        for (String line : requests()) {
            // path may be any part of the line, scheme and host included.
            boolean all = line.contains(path);
            // The parameters are the text after the last space. Wrapping both sides in & matches
            // whole pairs only, so "key=a60" does not match "key=a601".
            for (String part : parts)
                all &= ("&" + line.substring(line.lastIndexOf(' ') + 1) + "&").contains("&" + part + "&");
            if (all)
                found.add(line);
        }
        return found;
    }

    /** Runs the main looper, 50 ms of its clock a step, until condition holds (ten seconds at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The limit is in wall time: background downloads run in real time while the looper runs
        // on its own clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            // The condition is checked once more before the time limit fails the test.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            // Gives background threads real time between looper steps.
            Thread.sleep(20);
        }
    }

    /** Lets a second of real time and its looper's share pass, for what must not happen. */
    static void settle() throws Exception {
        // Fifty rounds: 2.5 s of looper time and at least 1 s of real sleep.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A fresh host with the given DgadToken meta-data. */
    static void host(String token) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
        // A new bundle, so only DgadToken is set.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("DgadToken", token);
        // Each static goes back to its fresh value, so tests do not depend on order; metaDataToken
        // cleared makes the new token be read.
        AdConfig.metaDataToken = null;
        AdConfig.videoManager = null;
        AdConfig.audioController = null;
        AdConfig.videoShowing = false;
        AdConfig.audioPlaying = false;
        AdConfig.testMode = false;
        AdConfig.receiverRegistered = false;
        AppWall.loading = false;
        AppWall.testMode = false;
        AppWall.listener = null;
        AdView.listener = null;
        AdView.disabled = false;
    }

    /** A host activity that keeps the results VideoActivity hands back. */
    public static class Host extends Activity {
        final List<Integer> results = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for other request codes are ignored.
            if (requestCode == Dgad.DGAD_REQUEST_CODE)
                results.add(resultCode);
        }
    }

    /** Starts the VideoActivity that host asked for, as Android would. */
    static VideoActivity startVideo(Activity host) {
        // Takes the intent off the queue, so a later start is not confused with this one.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoActivity.class, started).setup().get();
    }

    /** Hands the finished VideoActivity's result back to host. */
    static void returnResult(Host host, VideoActivity video) {
        assertTrue(video.isFinishing());
        // Names VideoActivity, the activity started for the result, and passes on its result code
        // and data.
        shadowOf(host).receiveResult(new Intent(host, VideoActivity.class), shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
    }

    /** Records what the library reports to a host's banner and popup listeners. */
    static final class Events implements DgadListener, PopupListener {
        final List<String> seen = new ArrayList<>();

        public void AdReq() { seen.add("AdReq"); }
        public void AdShow() { seen.add("AdShow"); }
        /**
         * A failure delivered off the main thread is recorded under another name, so
         * count("AdFailed") also checks the thread.
         */
        public void AdFailed() { seen.add(Looper.myLooper() == Looper.getMainLooper() ? "AdFailed" : "AdFailed off the main thread"); }
        public void AdClick() { seen.add("AdClick"); }
        public void AdCancel() { seen.add("AdCancel"); }

        int count(String event) {
            int n = 0;
            for (String e : seen)
                n += e.equals(event) ? 1 : 0;
            return n;
        }
    }

    /** The ad service's data file, to tell what an answer held. */
    static JSONObject data() throws Exception {
        // ads.json sits two directories above the log.
        return new JSONObject(new String(Files.readAllBytes(new File(LOG.getParentFile().getParentFile(), "ads.json").toPath()), "UTF-8"));
    }
}
