package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules every job rests on: the fetcher's cache, the package conditions, the operator names and
 * the text fitting of the banner's and the wall's labels.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fixed URL and token, so every fetcher maps to the same cache file.
     */
    private CachedHttpFetcher fetcher(File dir) {
        CachedHttpFetcher fetcher = new CachedHttpFetcher();
        fetcher.url = "http://api.adservice.example/v2/audio_receive.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", "cache-test"));
        fetcher.params = params;
        return fetcher.setCacheDir(dir.getAbsolutePath());
    }

    /**
     * The entry layout the fetcher reads: the write time as a long, then the body. writeUTF limits
     * the body to 65535 encoded bytes.
     */
    private static void writeCache(File file, long writtenAt, String body) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(writtenAt);
            out.writeUTF(body);
        }
    }

    @Test
    public void cachedAnswerIsUsedWhileFreshAndFetchedAgainWhenStaleOrCorrupt() throws Exception {
        File dir = new File(context.getCacheDir(), "fetcher");
        StandIn standIn = new StandIn();
        // The first fetch goes to the network and leaves one file.
        JSONObject first = fetcher(dir).getJsonObject();
        assertNotNull(first.getJSONArray("a"));
        File[] cached = dir.listFiles();
        assertEquals(1, cached.length);

        // A just-written entry is served without a request.
        writeCache(cached[0], System.currentTimeMillis(), "{\"cached\":1}");
        assertEquals(1, fetcher(dir).getJsonObject().getInt("cached"));
        assertEquals(1, standIn.received("audio_receive.php", "token=cache-test").size());

        // An entry 61 s old counts as stale and is fetched again.
        writeCache(cached[0], System.currentTimeMillis() - 61000, "{\"cached\":1}");
        assertNotNull(fetcher(dir).getJsonObject().getJSONArray("a"));
        assertEquals(2, standIn.received("audio_receive.php", "token=cache-test").size());

        // Bytes that are not an entry count as no entry.
        try (FileOutputStream out = new FileOutputStream(cached[0])) {
            out.write("not a cache entry".getBytes());
        }
        assertNotNull(fetcher(dir).getJsonObject().getJSONArray("a"));
        assertEquals(3, standIn.received("audio_receive.php", "token=cache-test").size());

        // A fresh entry that is not JSON gives null and the file is removed.
        writeCache(cached[0], System.currentTimeMillis(), "not json");
        assertNull(fetcher(dir).getJsonObject());
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void packageConditionsGiveZeroMinusOneOrTheInstalledExcludedPackage() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "ir.example.rival";
        shadowOf(context.getPackageManager()).installPackage(installed);
        String[] none = {""};
        // "0" when a required package is installed, "-1" when it is not.
        assertEquals("0", DeviceUtils.checkPackages(context, new String[]{"ir.example.rival"}, none));
        assertEquals("-1", DeviceUtils.checkPackages(context, new String[]{"ir.example.absent"}, none));
        // An installed excluded package gives "-2@" plus its name; here the second one listed.
        assertEquals("-2@ir.example.rival", DeviceUtils.checkPackages(context, none, new String[]{"ir.example.absent", "ir.example.rival"}));
    }

    @Test
    public void operatorNamesAreNormalisedOneOrTwoAtATime() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Cleared so no name cached by an earlier test is used.
        AdConfig.operatorName = null;
        shadowOf(manager).setNetworkOperatorName("MTN Irancell");
        assertEquals("irancell", DeviceUtils.getOperatorName(manager));
        // A comma-separated pair is normalised name by name; an unknown name comes back unchanged.
        shadowOf(manager).setNetworkOperatorName("IR-TCI,RighTel@");
        assertEquals("mci,rightel", DeviceUtils.getOperatorName(manager));
        shadowOf(manager).setNetworkOperatorName("Other Net");
        assertEquals("Other Net", DeviceUtils.getOperatorName(manager));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adTextViewShrinksItsTextUntilItFitsItsBox() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTextView title = new AdTextView(activity);
        title.setSingleLine(true);
        // Far larger than the 200×40 box, so the view has to shrink it.
        title.setTextSize(500);
        title.setText("A title far too large");
        LinearLayout box = new LinearLayout(activity);
        box.addView(title, new LinearLayout.LayoutParams(200, 40));
        activity.setContentView(box);
        // Lets the layout passes that do the shrinking run.
        StandIn.settle();
        assertTrue(title.getTextSize() < 40);
        assertTrue(title.getLayout().getHeight() <= 40);
        assertTrue(title.getLayout().getLineWidth(0) <= 200);
    }
}
