package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Dgad.initVideo / showVideo in a host's activity, VideoActivity playing the ad, and the result
 * back in the host's onActivityResult, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private StandIn.Host host;
    private final List<Boolean> downloads = new ArrayList<>();

    @Before
    public void setUp() {
        StandIn.host("test-token");
        host = Robolectric.buildActivity(StandIn.Host.class).setup().get();
    }

    /**
     * The download listener must be called exactly once, with true.
     */
    private void ready() throws Exception {
        Dgad.initVideo(host);
        Dgad.setOnVideoDownloadCompleteListener(host, downloads::add);
        StandIn.await(() -> !downloads.isEmpty());
        assertEquals("[true]", downloads.toString());
    }

    /**
     * The shadow never prepares by itself, so the listener is called directly with a null player;
     * it must not rely on that argument.
     */
    private static ShadowVideoView prepared(VideoActivity video) {
        ShadowVideoView player = shadowOf(video.controller.videoView);
        player.getOnPreparedListener().onPrepared(null);
        return player;
    }

    private VideoActivity playing() throws Exception {
        ready();
        Dgad.showVideo(host);
        VideoActivity video = StandIn.startVideo(host);
        prepared(video);
        return video;
    }

    @Test
    public void readyVideoPlaysToTheEndAndBackGivesOk() throws Exception {
        StandIn standIn = new StandIn();
        ready();
        assertEquals(1, standIn.received("https api.adservice.example /v2/video_receive.php", "token=test-token").size());
        Dgad.showVideo(host);
        Intent started = shadowOf(host).peekNextStartedActivityForResult().intent;
        // The activity is started with the downloaded file's path.
        assertEquals(AdConfig.videoManager.videoPath, started.getStringExtra("path"));
        assertTrue(AdConfig.videoShowing);
        VideoActivity video = StandIn.startVideo(host);
        // A second show while one is showing starts nothing.
        Dgad.showVideo(host);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        ShadowVideoView player = prepared(video);
        assertEquals(AdConfig.videoManager.videoPath, player.getVideoPath());
        // Callbacks go to a host other than the one the ad came from.
        StandIn.await(() -> !standIn.received("videoads.example /v2/video_callback.php", "key=v401", "type=1").isEmpty());

        // Completion leaves the end image up, and back then closes with OK.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, video.controller.imageWebView.getVisibility());
        assertEquals(View.VISIBLE, video.controller.finishImage.getVisibility());
        video.onBackPressed();
        StandIn.returnResult(host, video);
        assertEquals("[" + Dgad.DGAD_RESULT_OK + "]", host.results.toString());
        assertFalse(AdConfig.videoShowing);
        StandIn.await(() -> !standIn.received("video_callback.php", "key=v401", "type=2").isEmpty());
        // Once shown, the ad is no longer ready.
        assertFalse(AdConfig.videoManager.checkReady());
    }

    @Test
    public void showBeforeTheDownloadWaitsThenStarts() throws Exception {
        Dgad.initVideo(host);
        Dgad.showVideo(host);
        // While the download runs, a progress dialog stands in for the show; it closes once the
        // activity starts.
        assertTrue(AdConfig.videoManager.progressDialog.isShowing());
        StandIn.await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        assertFalse(AdConfig.videoManager.progressDialog.isShowing());
    }

    @Test
    public void cancellingTheWaitDropsThePendingShow() throws Exception {
        Dgad.initVideo(host);
        Dgad.setOnVideoDownloadCompleteListener(host, downloads::add);
        Dgad.showVideo(host);
        // The download still finishes, and settling shows no late start.
        AdConfig.videoManager.progressDialog.cancel();
        StandIn.await(() -> !downloads.isEmpty());
        StandIn.settle();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void closeAfterTheSkipTimeShowsTheEndThenClosesWithOk() throws Exception {
        StandIn standIn = new StandIn();
        VideoActivity video = playing();
        VideoController controller = video.controller;
        // Hidden at first; at 2500 ms it must be showing, so the skip time is at most 2.5 s.
        assertEquals(View.GONE, controller.closeButton.getVisibility());
        controller.videoView.seekTo(2500);
        StandIn.await(() -> controller.closeButton.getVisibility() == View.VISIBLE);

        // The first click only ends the video and shows the end image; the second closes.
        controller.closeButton.performClick();
        assertTrue(controller.ended);
        assertEquals(View.VISIBLE, controller.imageWebView.getVisibility());
        assertFalse(video.isFinishing());
        controller.closeButton.performClick();
        StandIn.returnResult(host, video);
        assertEquals("[" + Dgad.DGAD_RESULT_OK + "]", host.results.toString());
        // The 2500 ms position is reported as length=2.
        StandIn.await(() -> !standIn.received("video_callback.php", "key=v401", "type=2", "length=2").isEmpty());
    }

    @Test
    public void cancelableVideoAsksOnBackAndYesGivesUserCancel() throws Exception {
        // Set before the show so the activity sees it.
        Dgad.cancelableVideo(host, true, "Leave the ad?");
        VideoActivity video = playing();
        video.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the ad?", shadowOf(ask).getMessage().toString());
        // Negative keeps the ad playing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(video.isFinishing());

        video.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(video::isFinishing);
        StandIn.returnResult(host, video);
        assertEquals("[" + Dgad.DGAD_RESULT_USER_CANCEL + "]", host.results.toString());
    }

    @Test
    public void aTapOnTheVideoOpensTheAdsLinkAndReportsTheOpening() throws Exception {
        StandIn standIn = new StandIn();
        VideoActivity video = playing();
        // A tap opens the link and closes the ad.
        video.controller.videoView.performClick();
        StandIn.await(video::isFinishing);
        assertEquals("http://shop.adservice.example/401", shadowOf(video).getNextStartedActivity().getDataString());
        StandIn.await(() -> !standIn.received("video_callback.php", "key=v401", "type=3").isEmpty());
    }

    @Test
    public void noValidAdOrPathFailsAtOnce() throws Exception {
        ready();
        // Skips showVideo: an empty path must make the activity fail at once with FAILED.
        host.startActivityForResult(new Intent(host, VideoActivity.class).putExtra("path", "").putExtra("poll", false), Dgad.DGAD_REQUEST_CODE);
        VideoActivity video = StandIn.startVideo(host);
        StandIn.returnResult(host, video);
        assertEquals("[" + Dgad.DGAD_RESULT_FAILED + "]", host.results.toString());
    }
}
