package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Dgad.initAudio / showAudio over a host's activity and the audio listeners, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private Activity host;
    private final List<String> heard = new ArrayList<>();
    private String file;

    @Before
    public void setUp() {
        // Runs before the activity is built, so no controller, flag or listener from an earlier
        // test is still set and the token is read again.
        StandIn.host("test-token");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the device's part: Robolectric's player needs to be told how long the file plays
        file = host.getCacheDir().getAbsolutePath() + "/.v/" + DeviceUtils.md5Hex("http://cdn.adservice.example/media/audio601.mp3");
        // The player's duration (3000 ms) must be registered under exactly the path the library
        // plays from: the cache directory's ".v" folder plus the MD5 hex of the media URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) host.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
    }

    /**
     * The listeners record into heard as text, so tests check both what was reported and in what
     * order.
     */
    private void init() throws Exception {
        Dgad.initAudio(host);
        Dgad.setOnAvailableAudioListener(host, ready -> heard.add("available " + ready));
        Dgad.setOnAudioDownloadCompleteListener(host, ready -> heard.add("downloaded " + ready));
        Dgad.setOnAudioResultListener(host, result -> heard.add("result " + result));
    }

    /**
     * Download completion is what is awaited; availability must already have been reported true by
     * then.
     */
    private void ready() throws Exception {
        init();
        StandIn.await(() -> heard.contains("downloaded true"));
        assertTrue(heard.contains("available true"));
    }

    @Test
    public void readyAudioPlaysOverTheHostReportsAndEndsOk() throws Exception {
        StandIn standIn = new StandIn();
        ready();
        Dgad.showAudio(host);
        AudioAdManager audio = AdConfig.audioController;
        assertTrue(AdConfig.audioPlaying);
        assertTrue(audio.controlsLayout.getParent() != null);
        // The type=6 callback comes before the OK result and type=7 after it.
        StandIn.await(() -> !standIn.received("https api.adservice.example /v2/video_callback.php", "key=a601", "type=6").isEmpty());
        StandIn.await(() -> heard.contains("result " + Dgad.DGAD_RESULT_OK));
        StandIn.await(() -> !standIn.received("https api.adservice.example /v2/video_callback.php", "key=a601", "type=7").isEmpty());
        // The controls are attached only while the ad plays.
        assertNull(audio.controlsLayout.getParent());
        assertFalse(AdConfig.audioPlaying);
    }

    @Test
    public void showBeforeTheDownloadPlaysOnceItEnds() throws Exception {
        init();
        Dgad.showAudio(host);
        assertFalse(AdConfig.audioPlaying);
        StandIn.await(() -> AdConfig.audioPlaying);
    }

    @Test
    public void lowVolumeWarnsAndCountsTheAdAsPlayed() throws Exception {
        StandIn standIn = new StandIn();
        ready();
        AudioManager volume = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // One step below a fifth of the maximum; with a maximum of 15 that is 2.
        volume.setStreamVolume(AudioManager.STREAM_MUSIC, volume.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5 - 1, 0);
        Dgad.showAudio(host);
        assertFalse(AdConfig.audioPlaying);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u0644\u0637\u0641\u0627"));
        assertFalse(AdConfig.audioController.checkReady());
        // Counted as played: the request from init and one more for the next ad.
        StandIn.await(() -> standIn.received("https api.adservice.example /v2/audio_receive.php").size() == 2);
    }

    @Test
    public void closeButtonStopsWithUserCancel() throws Exception {
        ready();
        Dgad.showAudio(host);
        AudioAdManager audio = AdConfig.audioController;
        // Index 1 is taken as the close button, so reordering the controls breaks this test.
        audio.controlsLayout.getChildAt(1).performClick();
        assertEquals("result " + Dgad.DGAD_RESULT_USER_CANCEL, heard.get(heard.size() - 1));
        assertNull(audio.controlsLayout.getParent());
        assertFalse(AdConfig.audioPlaying);
    }

    @Test
    public void anUnreadableFileReportsFailedAndFreesTheNextShow() throws Exception {
        ready();
        // Registered after the download, so only playback fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreadable"));
        Dgad.showAudio(host);
        assertEquals("result " + Dgad.DGAD_RESULT_FAILED, heard.get(heard.size() - 1));
        assertNull(AdConfig.audioController.controlsLayout.getParent());
        assertFalse(AdConfig.audioPlaying);
    }

    @Test
    public void excludedPackageDropsItsAdAndInstalledAppsAreReported() throws Exception {
        // Installed before init so the package checks at load time see both.
        for (String pkg : new String[]{"ir.example.rival", "ir.example.partner"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = pkg;
            shadowOf(host.getPackageManager()).installPackage(installed);
        }
        StandIn standIn = new StandIn();
        ready();
        // The a601 ad is dropped, which leaves a602 first.
        assertEquals("a602", AdConfig.audioController.ads.get(0).key);
        StandIn.await(() -> standIn.received("https api.adservice.example /v2/install_report.php").size() == 2);
        // One report's apps is exactly the URL-encoded ["ir.example.rival"].
        assertEquals(1, standIn.received("install_report.php", "apps=%5B%22ir.example.rival%22%5D").size());
        assertTrue(standIn.received("install_report.php").toString().contains("ir.example.partner"));
    }
}
