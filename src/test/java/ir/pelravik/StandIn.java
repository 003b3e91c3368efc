package ir.pelravik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' side of the ad service's stand-in: its request log, waiting for the main looper, and
 * the host's token and the library's static state set as a fresh host would have them.
 */
final class StandIn {
    static final File LOG = new File(System.getProperty("stubs.log"));
    private final long mark = LOG.length();

    /** The requests the stand-in printed since this object was made. */
    List<String> requests() throws Exception {
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile log = new RandomAccessFile(LOG, "r")) {
            log.seek(mark);
            String line;
            while ((line = log.readLine()) != null)
                lines.add(line);
        }
        return lines;
    }

    /** The requests to path whose parameters hold every one of parts. */
    List<String> received(String path, String... parts) throws Exception {
        List<String> found = new ArrayList<>();
        for (String line : requests()) {
            boolean all = line.contains(path);
            for (String part : parts)
                all &= ("&" + line.substring(line.lastIndexOf(' ') + 1) + "&").contains("&" + part + "&");
            if (all)
                found.add(line);
        }
        return found;
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** A fresh host with the given DgadToken meta-data. */
    static void host(String token) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("DgadToken", token);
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
}
