package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dgad.showAppWall, showFullAd and showRandomPopup in a host's activity, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWallTest {
    private Activity activity;
    /**
     * Records each listener event name in the order it arrives. Tests compare positions and
     * counts.
     */
    private final StandIn.Events events = new StandIn.Events();

    @Before
    public void setUp() {
        // Every test starts hosted with this token and with the listener registered again.
        StandIn.host("test-token");
        Dgad.setPopupListener(events);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog shown() throws Exception {
        StandIn.await(() -> events.seen.contains("AdShow") || events.seen.contains("AdFailed"));
        // The exact list fails the test if any other event arrives before the show.
        assertEquals("[AdReq, AdShow]", events.seen.toString());
        return ShadowDialog.getLatestDialog();
    }

    private Intent opened() throws Exception {
        StandIn.await(() -> events.seen.contains("AdClick") || events.seen.contains("AdFailed"));
        assertTrue(events.seen.contains("AdClick"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void wallListsTheItemsAndATapOpensTheItemsLink() throws Exception {
        StandIn standIn = new StandIn();
        Dgad.showAppWall(activity);
        Dialog dialog = shown();
        assertTrue(dialog.isShowing());
        assertEquals(1, standIn.received("wall_receive.php", "type=1").size());
        assertEquals("Chess 201", ((TextView) dialog.findViewById(77)).getText().toString());
        assertEquals("Recipes 202", ((TextView) dialog.findViewById(78)).getText().toString());
        StandIn.await(() -> ((ImageView) dialog.findViewById(22)).getDrawable() != null);
        // the first item's picture comes with no length, as a streaming CDN sends it
        StandIn.await(() -> activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE).contains("201"));

        dialog.findViewById(55).performClick();
        Intent link = opened();
        assertEquals("bazaar://details?id=ir.example.chess", link.getDataString());
        assertEquals("com.farsitel.bazaar", link.getPackage());
        assertEquals(1, standIn.received("adhub.example /v2/click.php", "ad=201", "type=5").size());

        // An added-package broadcast for the clicked item's package must trigger an install report
        // naming that package.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ir.example.chess")));
        StandIn.await(() -> !standIn.received("https api.adservice.example /v2/install_report.php").isEmpty());
        assertTrue(standIn.received("install_report.php").get(0).contains("ir.example.chess"));
    }

    @Test
    public void fullAdShowsItsPictureAndATapOpensItsLink() throws Exception {
        Dgad.showFullAd(activity);
        Dialog dialog = shown();
        ImageView picture = (ImageView) dialog.findViewById(111);
        StandIn.await(() -> picture.getDrawable() instanceof BitmapDrawable);
        picture.performClick();
        assertEquals("http://shop.adservice.example/301", opened().getDataString());
    }

    @Test
    public void randomPopupAsksWithItsOwnTypeAndShowsTheAnsweredForm() throws Exception {
        StandIn standIn = new StandIn();
        Dgad.showRandomPopup(activity);
        Dialog dialog = shown();
        assertEquals(1, standIn.received("wall_receive.php", "type=3").size());
        // A random popup builds exactly one form: the picture form with id 111, or one of the ids
        // 55 to 57.
        int shown = dialog.findViewById(111) != null ? 1 : 0;
        for (int priority = 0; priority < 3; priority++)
            shown += dialog.findViewById(55 + priority) != null ? 1 : 0;
        assertEquals(1, shown);
    }

    @Test
    public void aSecondCallWhileLoadingDoesNothing() throws Exception {
        StandIn standIn = new StandIn();
        Dgad.showAppWall(activity);
        // The second call comes while the first is still loading, so it must neither request nor
        // emit AdReq.
        Dgad.showAppWall(activity);
        shown();
        assertEquals(1, standIn.received("wall_receive.php").size());
        assertEquals(1, events.count("AdReq"));
    }

    @Test
    public void disabledWallsAskForNothing() throws Exception {
        Dgad.setDisabled(true);
        StandIn standIn = new StandIn();
        Dgad.showFullAd(activity);
        // Lets pending work run before asserting that nothing was requested or reported.
        StandIn.settle();
        assertTrue(standIn.received("wall_receive.php").isEmpty());
        assertTrue(events.seen.isEmpty());
    }

    @Test
    public void aRequestWithNoItemReportsAdFailed() throws Exception {
        // Hosting again with this token returns no item. The listener is set again after it.
        StandIn.host("no-fill-token");
        Dgad.setPopupListener(events);
        Dgad.showAppWall(activity);
        StandIn.await(() -> events.seen.contains("AdFailed"));
        assertFalse(events.seen.contains("AdShow"));
        // loading must be cleared after a failure, or later calls would be ignored.
        assertFalse(AppWall.loading);
    }

    @Test
    public void closeCancelAndAnUnknownItemReportWhatTheyAre() throws Exception {
        Dgad.showFullAd(activity);
        Dialog full = shown();
        ((ViewGroup) full.findViewById(111).getParent()).getChildAt(2).performClick();
        assertFalse(full.isShowing());
        assertEquals("AdFailed", events.seen.get(2));

        events.seen.clear();
        // Constructing the wall with 1 starts its own request, which shown() then waits for.
        AppWall wall = new AppWall(activity, 1);
        shown().cancel();
        StandIn.await(() -> events.seen.contains("AdCancel"));

        events.seen.clear();
        MediaConfig unknown = new MediaConfig();
        unknown.adId = "999";
        // An id the wall does not know reports AdFailed and starts no activity.
        wall.onClickAd(unknown);
        StandIn.await(() -> events.seen.contains("AdFailed"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        events.seen.clear();
        // A null item must also end in AdFailed rather than throw.
        wall.onClickAd(null);
        StandIn.await(() -> events.seen.contains("AdFailed"));
    }
}
