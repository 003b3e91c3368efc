package ir.pelravik.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ir.pelravik.AdView;
import ir.pelravik.Dgad;
import ir.pelravik.DgadListener;
import ir.pelravik.PopupListener;

/**
 * A host app's screen: a banner, a button for each of the library's jobs, the listeners, and the
 * video's result.
 */
public class HostActivity extends Activity {
    /**
     * The run reads this tag's log and matches its messages by prefix.
     */
    static final String TAG = "ExampleHost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The banner needs layout params by the time it attaches, so it is added with some.
        layout.addView(new AdView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button(layout, "App wall", v -> Dgad.showAppWall(this));
        button(layout, "Full ad", v -> Dgad.showFullAd(this));
        button(layout, "Random popup", v -> Dgad.showRandomPopup(this));
        button(layout, "Video", v -> Dgad.showVideo(this));
        button(layout, "Audio", v -> Dgad.showAudio(this));
        setContentView(layout);

        // The "banner" and "popup" prefixes tell the two listeners' callbacks apart in the log.
        Dgad.setListener(new Reporter("banner"));
        Dgad.setPopupListener(new Reporter("popup"));
        // Video and audio are each initialised before their listeners are set.
        Dgad.initVideo(this);
        Dgad.setOnAvailableVideoListener(this, ready -> Log.i(TAG, "video available: " + ready));
        Dgad.setOnVideoDownloadCompleteListener(this, ready -> Log.i(TAG, "video downloaded: " + ready));
        Dgad.initAudio(this);
        Dgad.setOnAvailableAudioListener(this, ready -> Log.i(TAG, "audio available: " + ready));
        Dgad.setOnAudioDownloadCompleteListener(this, ready -> Log.i(TAG, "audio downloaded: " + ready));
        Dgad.setOnAudioResultListener(this, result -> Log.i(TAG, "audio result: " + name(result)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == Dgad.DGAD_REQUEST_CODE)
            Log.i(TAG, "video result: " + name(resultCode));
    }

    private void button(LinearLayout layout, String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(action);
        layout.addView(button);
    }

    private static String name(int result) {
        // Any code other than OK or USER_CANCEL is reported as FAILED.
        return result == Dgad.DGAD_RESULT_OK ? "OK" : result == Dgad.DGAD_RESULT_USER_CANCEL ? "USER_CANCEL" : "FAILED";
    }

    /**
     * One class serves both listener interfaces; only who differs between the instances.
     */
    private static final class Reporter implements DgadListener, PopupListener {
        final String who;

        Reporter(String who) {
            this.who = who;
        }

        public void AdReq() { Log.i(TAG, who + ": AdReq"); }
        public void AdShow() { Log.i(TAG, who + ": AdShow"); }
        public void AdFailed() { Log.i(TAG, who + ": AdFailed"); }
        public void AdClick() { Log.i(TAG, who + ": AdClick"); }
        public void AdCancel() { Log.i(TAG, who + ": AdCancel"); }
    }
}
