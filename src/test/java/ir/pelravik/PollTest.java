package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A poll ad shown through Dgad.showVideo: its questions in VideoActivity, the reports and the
 * host's result, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PollTest {
    private StandIn.Host host;

    /**
     * Resets state for the token, waits for the result-started activity to carry the poll extra,
     * then starts VideoActivity from that intent.
     */
    private VideoController showPoll(String token) throws Exception {
        StandIn.host(token);
        host = Robolectric.buildActivity(StandIn.Host.class).setup().get();
        Dgad.initVideo(host);
        Dgad.showVideo(host);
        StandIn.await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        assertTrue(shadowOf(host).peekNextStartedActivityForResult().intent.getBooleanExtra("poll", false));
        return StandIn.startVideo(host).controller;
    }

    /**
     * An answer's view id is its option number.
     */
    private static void answer(VideoController poll, int option) {
        poll.answersLayout.findViewById(option).performClick();
    }

    @Test
    public void answeredPollIsReportedAndGivesOk() throws Exception {
        StandIn standIn = new StandIn();
        VideoController poll = showPoll("poll-token");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, poll.activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, poll.startPanel.getVisibility());
        // Child 1 of the start panel is taken as the start button; the questions stay hidden until
        // it is clicked.
        assertEquals(View.GONE, poll.scrollView.getVisibility());
        ((Button) poll.startPanel.getChildAt(1)).performClick();
        assertEquals(View.VISIBLE, poll.scrollView.getVisibility());

        assertEquals("Which colour do you like?", poll.questionText.getText().toString());
        answer(poll, 2);
        assertEquals("How often do you play?", poll.questionText.getText().toString());
        // The counter shows question 2 of 3.
        assertEquals("2 \u0627\u0632 3", poll.counterText.getText().toString());
        answer(poll, 1);
        answer(poll, 3);
        assertEquals("\u0628\u0627 \u062a\u0634\u06a9\u0631", ShadowToast.getTextOfLatestToast());
        StandIn.returnResult(host, poll.activity);
        assertEquals("[" + Dgad.DGAD_RESULT_OK + "]", host.results.toString());
        // The answers go in answer order, joined by an encoded "|": options 2, 1, 3 give
        // 2%7C1%7C3.
        StandIn.await(() -> !standIn.received("video_callback.php", "key=p501", "type=5", "result=2%7C1%7C3").isEmpty());
        assertEquals(1, standIn.received("video_callback.php", "key=p501", "type=4").size());
    }

    @Test
    public void backIsConfirmedAndGivesUserCancel() throws Exception {
        VideoController poll = showPoll("poll-token");
        poll.activity.onBackPressed();
        // Positive confirms leaving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(poll.activity::isFinishing);
        StandIn.returnResult(host, poll.activity);
        assertEquals("[" + Dgad.DGAD_RESULT_USER_CANCEL + "]", host.results.toString());
    }

    @Test
    public void phoneNumberIsSentOnlyWhenOneIsTyped() throws Exception {
        StandIn standIn = new StandIn();
        // One StandIn spans both runs: an empty number first, then a typed one.
        for (String typed : new String[]{"", "09120000000"}) {
            VideoController poll = showPoll("poll-mobile-token");
            answer(poll, 1);
            // The number is asked after the single answer. The negative button submits.
            assertEquals("Leave your mobile number for the prize draw", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ((TextView) poll.feedbackInput).setText(typed);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            StandIn.await(poll.activity::isFinishing);
        }
        StandIn.await(() -> !standIn.received("video_callback.php", "type=8").isEmpty());
        // Settling shows the empty run never sends type=8 late.
        StandIn.settle();
        assertEquals(1, standIn.received("video_callback.php", "type=8").size());
        assertEquals(1, standIn.received("video_callback.php", "type=8", "mobile=09120000000", "key=p502").size());
    }
}
