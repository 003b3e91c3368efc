package ir.pelravik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Dgad implements  Proguard{

    /**
     * getVersion returns this as a string, so "4".
     */
    public static final int DGAD_VERSION = 4;
    public static int DGAD_REQUEST_CODE = 28;
    public static int DGAD_RESULT_OK = 1;
    public static int DGAD_RESULT_USER_CANCEL = -1;
    public static int DGAD_RESULT_FAILED = -2;
    /**
     * Single listener shared by every AdView.
     */
    public static void setListener(DgadListener l){
        AdView.listener = l ;
    }
    /**
     * Also sets AppWall.loading, so disabling blocks the wall through the same flag it uses while
     * loading.
     */
    public static void setDisabled(boolean disable){
        AdView.disabled = disable;
        AppWall.loading = disable;
    }
    public static void setTest(boolean enable){
        AdConfig.testMode = enable;
        AppWall.testMode = enable;
    }
    public static String getVersion(){
        return DGAD_VERSION + "";
    }
    /**
     * The int passed to AppWall selects the mode: 1 wall, 2 full ad, 3 random popup.
     */
    public static void showAppWall(Activity activity){
        new AppWall(activity, 1);
    }
    public static void showFullAd(Activity activity){
        new AppWall(activity, 2);
    }

    /**
     * Only the first call creates the manager and keeps its message; later calls just recheck
     * readiness.
     */
    public static void initVideo(Activity activity ,String cancelableMsg){
        if (AdConfig.videoManager == null){
            AdConfig.videoManager = new VideoAdManager(activity, cancelableMsg);
        }
        else
            AdConfig.videoManager.checkReady();
    }
    public static void initVideo(Activity activity){
        if (AdConfig.videoManager == null)
            AdConfig.videoManager = new VideoAdManager(activity);
        else
            AdConfig.videoManager.checkReady();
    }

    /**
     * If nothing is ready, this shows a wait dialog and records a pending show to run after the
     * download, instead of playing.
     */
    public static void showVideo(Activity activity){
        DeviceUtils.checkVideo(activity);
        final VideoAdManager manager = AdConfig.videoManager;
        try {
            if (!manager.checkReady() || manager.videoPath == null || manager.videoPath.equals("")) {
                // A dialog already on screen means a pending show exists; returning avoids
                // stacking listeners.
                if (manager.progressDialog.isShowing())
                    return;
                // show the video once the download has finished
                manager.showPending = true;
                manager.pendingShow = new PendingVideoShow(manager, activity);
                manager.progressDialog.setMessage("\u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f");
                manager.progressDialog.setCanceledOnTouchOutside(false);
                manager.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        manager.showPending = false;
                    }
                });
                manager.progressDialog.show();
                return;
            }
            // Global flag stops a second VideoActivity from launching while one is active; the
            // result arrives on the host with DGAD_REQUEST_CODE.
            if (AdConfig.videoShowing)
                return;
            AdConfig.videoShowing = true;
            Intent intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("path", manager.videoPath);
            intent.putExtra("poll", manager.poll);
            manager.showPending = false;
            activity.startActivityForResult(intent, DGAD_REQUEST_CODE);
        } catch (Exception ignore) {}
    }
    public static void setOnVideoDownloadCompleteListener(Activity activity, OnVideoDownloadCompleteListener listener){
        DeviceUtils.checkVideo(activity);
        // If already ready the listener fires at once and is not stored.
        if (AdConfig.videoManager.checkReady()) {
            listener.onResponse(true);
            return;
        }
        AdConfig.videoManager.downloadCompleteListener = listener;
    }
    public static void setOnAvailableVideoListener(Activity activity, OnAvailableVideoListener listener){
        DeviceUtils.checkVideo(activity);
        if (AdConfig.videoManager.checkReady()) {
            listener.onResponse(true);
            return;
        }
        AdConfig.videoManager.availableListener = listener;
    }

    public static void cancelableVideo(Activity activity, boolean cancelable){
        DeviceUtils.checkVideo(activity);
        AdConfig.videoManager.setCancelable(cancelable, null);
    }
    public static void cancelableVideo(Activity activity, boolean cancelable, String cancel){
        DeviceUtils.checkVideo(activity);
        AdConfig.videoManager.setCancelable(cancelable, cancel);
    }

    public static void initAudio(Activity activity ,String cancelableMsg){
        if (AdConfig.audioController == null){
            AdConfig.audioController = new AudioAdManager(activity, cancelableMsg);
        }
        else
            AdConfig.audioController.checkReady();
    }
    public static void initAudio(Activity activity){
        if (AdConfig.audioController == null)
            AdConfig.audioController = new AudioAdManager(activity);
        else
            AdConfig.audioController.checkReady();
    }
    /**
     * Playback needs a downloaded file and at least 20% of music volume; e.g. with max 15, volume
     * 2 warns and returns because 2 < 3.
     */
    public static void showAudio(Activity activity){
        DeviceUtils.checkAudio(activity);
        final AudioAdManager controller = AdConfig.audioController;
        try {
            if (!controller.checkReady() || controller.cachePath == null || controller.cachePath.equals("")) {
                // play the audio once the download has finished
                controller.showPending = true;
                controller.pendingShow = new PendingAudioShow(controller, activity);
                return;
            }
            controller.showPending = false;
            // Marked played before the volume check, so a low-volume warning still counts.
            controller.needsReload = true;
            final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume < maxVolume * 0.2) {
                controller.showLowVolumeWarning();
                return;
            }
            if (AdConfig.audioPlaying)
                return;
            AdConfig.audioPlaying = true;
            if (!controller.hideControls) {
                // Controls are square, sized at a tenth of the screen size.
                int size = (int) (DeviceUtils.getScreenSize(controller.activity) * 0.1);
                controller.controlsLayout = new RelativeLayout(controller.activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                controller.controlsLayout.setLayoutParams(params);
                controller.progressView = new CircleProgressView(controller.activity);
                controller.progressView.setLayoutParams(params);
                controller.progressView.setFinishedStrokeWidth(size / 10);
                controller.progressView.setUnfinishedStrokeWidth(size / 10);
                controller.progressView.setFinishedStrokeColor(Color.LTGRAY);
                controller.progressView.setUnfinishedStrokeColor(Color.TRANSPARENT);
                controller.progressView.textHidden = true;
                controller.progressView.setText(null);
                controller.controlsLayout.addView(controller.progressView);

                ImageView closeView = new ImageView(controller.activity);
                // Close button is 60% of the control and centered over the progress ring.
                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int) (size * 0.6), (int) (size * 0.6));
                closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                closeView.setLayoutParams(closeParams);
                closeView.setScaleType(ImageView.ScaleType.FIT_XY);
                closeView.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(controller.activity, "auclbn")));
                closeView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        controller.mediaPlayer.stop();
                        AudioAdManager.cleanUp(controller);
                        if (controller.resultListener != null) {
                            controller.resultListener.onResult(Dgad.DGAD_RESULT_USER_CANCEL);
                        }
                        AdConfig.audioPlaying = false;
                    }
                });
                controller.controlsLayout.addView(closeView);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                layoutParams.leftMargin = size / 6;
                layoutParams.bottomMargin = size / 6;
                controller.activity.addContentView(controller.controlsLayout, layoutParams);
            }
            controller.mediaPlayer = new MediaPlayer();
            controller.mediaPlayer.setDataSource(controller.cachePath);
            // Synchronous prepare blocks the calling thread; it works because the source is a
            // local file path.
            controller.mediaPlayer.prepare();
            controller.duration = controller.mediaPlayer.getDuration();
            if (!controller.hideControls) {
                // Progress max is the duration in milliseconds.
                controller.progressView.setMax(controller.duration);
                controller.handler.post(controller.progressRunnable);
            }
            controller.mediaPlayer.start();
            controller.handler.post(controller.startCallback);
            // The listener is attached after start; a clip finishing before this line would not
            // report a result.
            controller.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer player) {
                    // a muted playback does not count as listened
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                        controller.handler.post(controller.completeCallback);
                        if (controller.resultListener != null) {
                            controller.resultListener.onResult(Dgad.DGAD_RESULT_OK);
                        }
                    } else if (controller.resultListener != null) {
                        controller.resultListener.onResult(Dgad.DGAD_RESULT_USER_CANCEL);
                    }
                    AudioAdManager.cleanUp(controller);
                    // Clearing the flag here and on close is what allows the next showAudio call.
                    AdConfig.audioPlaying = false;
                }
            });
        } catch (Exception e) {
            // an unreadable file: the player is freed and the ad ends as failed
            if (controller.mediaPlayer != null)
                controller.mediaPlayer.release();
            AudioAdManager.cleanUp(controller);
            AdConfig.audioPlaying = false;
            if (controller.resultListener != null)
                controller.resultListener.onResult(Dgad.DGAD_RESULT_FAILED);
        }
    }
    public static void setOnAudioDownloadCompleteListener(Activity activity, OnAudioDownloadCompleteListener listener){
        DeviceUtils.checkAudio(activity);
        if (AdConfig.audioController.checkReady()) {
            listener.onResponse(true);
            return;
        }
        AdConfig.audioController.downloadCompleteListener = listener;
    }
    public static void setOnAvailableAudioListener(Activity activity, OnAvailableAudioListener listener){
        DeviceUtils.checkAudio(activity);
        if (AdConfig.audioController.checkReady()) {
            listener.onResponse(true);
            return;
        }
        AdConfig.audioController.availableListener = listener;
    }
    public static void setOnAudioResultListener(Activity activity, OnAudioResultListener listener){
        DeviceUtils.checkAudio(activity);
        AdConfig.audioController.resultListener = listener;
    }

    public static void showRandomPopup(Activity activity){
        new AppWall(activity, 3);
    }
    public static void setPopupListener(PopupListener l){
        AppWall.listener = l ;
    }
}
