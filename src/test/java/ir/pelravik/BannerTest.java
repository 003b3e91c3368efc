package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The AdView banner, attached in a host's activity, against the ad service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private Activity activity;
    private final StandIn.Events events = new StandIn.Events();

    @Before
    public void setUp() {
        StandIn.host("test-token");
        // Must follow StandIn.host, which clears AdView.listener.
        Dgad.setListener(events);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Attaching the banner to the window is what starts its requests.
     */
    private AdViewHolder attach() {
        AdView banner = new AdView(activity);
        activity.setContentView(banner);
        return banner.adViewPrivate;
    }

    private static JSONObject adNamed(String id) throws Exception {
        JSONArray ads = StandIn.data().getJSONObject("banner").getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++)
            if (ads.getJSONObject(i).getString("id").equals(id))
                return ads.getJSONObject(i);
        throw new AssertionError("no ad " + id);
    }

    /**
     * times is the running count of event across the test, not the count for this tap. Returns
     * null when nothing was started.
     */
    private Intent tap(AdViewHolder holder, String event, int times) throws Exception {
        holder.view.performClick();
        StandIn.await(() -> events.count(event) == times);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void attachedBannerShowsTheServedAdAndATapOpensItsLink() throws Exception {
        StandIn standIn = new StandIn();
        AdViewHolder holder = attach();
        StandIn.await(() -> events.seen.contains("AdShow"));
        // The request is reported before anything else.
        assertEquals("AdReq", events.seen.get(0));
        assertEquals(1, standIn.received("https api.adserver.example /v2/banner_receive.php", "token=test-token").size());
        JSONObject ad = adNamed(holder.currentAd.adId);
        assertEquals(ad.getString("title"), holder.titleView.getText().toString());
        assertEquals(View.VISIBLE, holder.rootLayout.getVisibility());

        Intent opened = tap(holder, "AdClick", 1);
        assertEquals(1, standIn.received("https api.adserver.example /v2/click.php", "ad=" + ad.getString("id")).size());
        // A link of "empty" opens nothing.
        if (ad.getString("link").equals("empty")) {
            assertNull(opened);
        } else {
            assertEquals(ad.getString("link"), opened.getDataString());
        }
    }

    @Test
    public void aReattachedBannerHoldsOneAdAndShowsTheNext() throws Exception {
        AdViewHolder holder = attach();
        StandIn.await(() -> events.count("AdShow") == 1);
        // Detaching and reattaching the same view brings a second ad; it must still hold a single
        // child.
        activity.setContentView(new View(activity));
        activity.setContentView(holder.view);
        StandIn.await(() -> events.count("AdShow") == 2);
        assertEquals(1, holder.view.getChildCount());
        assertEquals(View.VISIBLE, holder.rootLayout.getVisibility());
    }

    @Test
    public void clickAnswersDecideWhatOpens() throws Exception {
        AdViewHolder holder = attach();
        StandIn.await(() -> events.seen.contains("AdShow"));
        // The ad id is changed to steer the server's click answer: 999 fails, 103 opens nothing,
        // 102 opens a store link in the store's own package.
        holder.currentAd.adId = "999";
        assertNull(tap(holder, "AdFailed", 1));

        holder.currentAd.adId = "103";
        assertNull(tap(holder, "AdClick", 1));

        holder.currentAd.adId = "102";
        Intent store = tap(holder, "AdClick", 2);
        assertEquals("bazaar://details?id=ir.example.game", store.getDataString());
        assertEquals("com.farsitel.bazaar", store.getPackage());

        // In test mode a click opens the fixed test link whatever the ad.
        Dgad.setTest(true);
        assertEquals("http://adserver.example", tap(holder, "AdClick", 3).getDataString());
    }

    @Test
    public void failedRequestsAreRetriedThenReportedOnce() throws Exception {
        // StandIn.host clears the listener, so it is set again.
        StandIn.host("no-fill-token");
        Dgad.setListener(events);
        StandIn standIn = new StandIn();
        AdViewHolder holder = attach();
        StandIn.await(() -> events.seen.contains("AdFailed"));
        // Settling after the failure shows no fourth request and no second failure. A failure off
        // the main thread would be recorded under another name and fail the count.
        StandIn.settle();
        assertEquals(3, standIn.received("banner_receive.php", "token=no-fill-token").size());
        assertEquals(3, events.count("AdReq"));
        assertEquals(1, events.count("AdFailed"));
        assertEquals(View.GONE, holder.rootLayout.getVisibility());
    }

    @Test
    public void disabledBannerAsksForNothing() throws Exception {
        // Set after setUp, because StandIn.host clears the flag.
        Dgad.setDisabled(true);
        StandIn standIn = new StandIn();
        AdViewHolder holder = attach();
        StandIn.settle();
        assertTrue(standIn.received("banner_receive.php").isEmpty());
        assertTrue(events.seen.isEmpty());
        assertEquals(View.GONE, holder.rootLayout.getVisibility());
    }
}
