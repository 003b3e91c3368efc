package ir.pelravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Full-screen activity that plays a video ad or shows a poll, chosen by the "poll" intent extra;
 * the rest of the state lives in the VideoController.
 */
public class VideoActivity extends Activity implements Proguard{

	VideoController videoActivityH;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		//hide activity title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//hide status bar
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
    	
		videoActivityH = new VideoController(this);
    	
    	// getExtras() is dereferenced directly, so the starting intent must carry extras or this
    	// throws.
    	videoActivityH.isPoll = videoActivityH.activity.getIntent().getExtras().getBoolean("poll");
    	if (videoActivityH.isPoll) {
			videoActivityH.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else {
			videoActivityH.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}		
    	
		videoActivityH.callbackState = 0;
		videoActivityH.shown = false;
		
		videoActivityH.config = AdConfig.videoManager; 		//use general config

		final String adPath = videoActivityH.activity.getIntent().getExtras().getString("path");
		// Missing path, empty path or an invalid general config ends the activity at once with a
		// failed result; nothing below runs.
		if (adPath == null || adPath.equals("") || videoActivityH.config == null || !videoActivityH.config.isValid()) {
			//check if ad is not set in AppConfig
			videoActivityH.result = Dgad.DGAD_RESULT_FAILED;
			videoActivityH.finishWithResult();
			
			return;
		}

		//set ad params 
		videoActivityH.quiz = videoActivityH.config.ads.get(0);
		videoActivityH.api = new ApiParamsBuilder(videoActivityH.activity);
		
		//create parent relative layout
		videoActivityH.rootLayout = new RelativeLayout(videoActivityH.activity);
		videoActivityH.rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoActivityH.rootLayout.setBackgroundColor(Color.TRANSPARENT);
		videoActivityH.rootLayout.setGravity(Gravity.CENTER);

		//init close button
		videoActivityH.closeButton = new ImageView(videoActivityH.activity);
		// The close button stays hidden until the controller decides the ad may be closed;
		// onBackPressed relies on its visibility.
		videoActivityH.closeButton.setVisibility(View.GONE);
		
		if (videoActivityH.isPoll) {
			
			videoActivityH.buildLayout();
		}
		else {
			//init video surface
			videoActivityH.videoView = new VideoSurface(videoActivityH.activity);
			videoActivityH.videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoActivityH.videoView.setOnTouchListener(new TouchClickListener(videoActivityH));
			videoActivityH.videoView.setOnClickListener(new StoreOpenListener(videoActivityH));
			videoActivityH.rootLayout.addView(videoActivityH.videoView);

			//init image web view
			videoActivityH.imageWebView = new WebView(videoActivityH.activity);
			videoActivityH.imageWebView.getSettings().setLoadWithOverviewMode(true);
			videoActivityH.imageWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			videoActivityH.imageWebView.setFocusable(false);
			videoActivityH.imageWebView.setFocusableInTouchMode(false);
			videoActivityH.imageWebView.setInitialScale(100);
			videoActivityH.imageWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			videoActivityH.imageWebView.setScrollbarFadingEnabled(false);
			videoActivityH.imageWebView.setBackgroundColor(Color.TRANSPARENT);
			videoActivityH.imageWebView.setVerticalScrollBarEnabled(false);
			videoActivityH.imageWebView.setHorizontalScrollBarEnabled(false);
			videoActivityH.imageWebView.getSettings().setUseWideViewPort(false);
			
			String data = "<meta name='viewport' content='user-scalable=no'/><body style='align:center;margin:0;padding:0;'>";
            // The image path is inserted as is into a file URL, so a path with a quote would break
            // the markup.
            data += "<img width=100% heigth=100% src=\"file://" + videoActivityH.config.imagePath + "\">";

            videoActivityH.imageWebView.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
            videoActivityH.imageWebView.setVisibility(View.GONE);
            videoActivityH.imageWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Don't allow scrolling, it allows the user to move up/down and right/left
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
            videoActivityH.imageWebView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					videoActivityH.updateVolumeIcon();
				}
			});
            
            videoActivityH.rootLayout.addView(videoActivityH.imageWebView);
			
            //init circle progressview
            videoActivityH.countdown = new CircleProgressView(videoActivityH.activity);
			// Button sizes scale from this value; for a screen size of 1000, h is 130, strokes are
			// 13, the close button is 104, the volume button is 78 and the margin p is 13.
			int h = (int) ((float)DeviceUtils.getScreenSize(videoActivityH.activity) * 0.13f);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(h, h);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			videoActivityH.countdown.setLayoutParams(params);
			videoActivityH.countdown.setFinishedStrokeWidth(h / 10);
			videoActivityH.countdown.setUnfinishedStrokeWidth(h / 10);
			videoActivityH.countdown.setFinishedStrokeColor(Color.LTGRAY);
			videoActivityH.countdown.setUnfinishedStrokeColor(Color.TRANSPARENT);
			videoActivityH.countdown.setTextColor(Color.LTGRAY);
			videoActivityH.rootLayout.addView(videoActivityH.countdown);

            //init close button
			int p = (int) (h * 0.1);
			params = new RelativeLayout.LayoutParams((int) (h * 0.8), (int) (h * 0.8));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, p, p, 0);
			videoActivityH.closeButton.setLayoutParams(params);
			videoActivityH.closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			videoActivityH.closeButton.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(videoActivityH.activity, "clbn")));
			videoActivityH.closeButton.setVisibility(View.GONE);
			videoActivityH.closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					videoActivityH.closeClicked = true;
					
					videoActivityH.close();
				}
			});
			videoActivityH.rootLayout.addView(videoActivityH.closeButton);
			
			//volume button
			videoActivityH.audioManager = (AudioManager) videoActivityH.activity.getSystemService(Context.AUDIO_SERVICE);
			videoActivityH.maxVolume = videoActivityH.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			videoActivityH.volumeButton = new ImageView(videoActivityH.activity);

			params = new RelativeLayout.LayoutParams((int) (h * 0.6), (int) (h * 0.6));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(p, p, 0, 0);
			videoActivityH.volumeButton.setLayoutParams(params);
			videoActivityH.volumeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			videoActivityH.volumeButton.setOnClickListener(new ReplayVolumeClickListener(videoActivityH));
			// Sets the initial icon before the button is added so it matches the current mute
			// state.
			videoActivityH.updateVolumeIcon();
			videoActivityH.rootLayout.addView(videoActivityH.volumeButton);

			//finish image: the end picture, shown at the ad's finish-image second and at the end
			videoActivityH.finishImage = new ImageView(videoActivityH.activity);
			params = new RelativeLayout.LayoutParams(h * 2, h);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, p, p);
			videoActivityH.finishImage.setLayoutParams(params);
			videoActivityH.finishImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			videoActivityH.finishImage.setImageBitmap(BitmapFactory.decodeFile(videoActivityH.config.imagePath));
			videoActivityH.finishImage.setVisibility(View.GONE);
			videoActivityH.finishImage.setOnClickListener(new StoreOpenListener(videoActivityH));
			videoActivityH.rootLayout.addView(videoActivityH.finishImage);
		}
		
		videoActivityH.activity.setContentView(videoActivityH.rootLayout);

		if (!videoActivityH.isPoll) {
			//play video after show layout
			try {
				// Posted so playback starts after setContentView has laid out the surface.
				videoActivityH.handler.post(new Runnable() {
					@Override
					public void run() {
						new VideoPathTask(videoActivityH, adPath).run();
					}
				});
			}
			catch (Exception e) {
				// Only catches failures to post; errors inside playVideo happen later and are not
				// caught here.
				videoActivityH.result = Dgad.DGAD_RESULT_FAILED;
				videoActivityH.finishWithResult();
			}
		}		
    }    

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys are consumed on release only to refresh the icon; the system still changes
        // the volume on key down.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
        	videoActivityH.updateVolumeIcon();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

	@Override
	public void onBackPressed() {		
		// Back after the video has finished reports success instead of cancel.
		if (videoActivityH.ended) {
			//send callback to client
			videoActivityH.result = Dgad.DGAD_RESULT_OK;
			videoActivityH.finishWithResult();
		}
		else if (videoActivityH.closeButton.getVisibility() == View.VISIBLE) {
			//send callback to client
			videoActivityH.result = Dgad.DGAD_RESULT_OK;
			videoActivityH.close();
		}
		else if ((videoActivityH.config.confirmExit) || (videoActivityH.isPoll)) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(VideoActivity.this);
	        builder1.setMessage(videoActivityH.config.exitMessage);
	        builder1.setPositiveButton("بله", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Visibility is checked again on confirm because the close button may have
					// appeared while the dialog was open.
					if (videoActivityH.closeButton.getVisibility() == View.VISIBLE) {
						//send callback to client
						videoActivityH.result = Dgad.DGAD_RESULT_OK;
						videoActivityH.close();
					}
					else {
						//send callback to client
                        videoActivityH.result = Dgad.DGAD_RESULT_USER_CANCEL;
						videoActivityH.finishWithResult();
					}
				}
			});
	        builder1.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
					 //resume video
			         try {
			        	 if (!videoActivityH.isPoll) {
				        	videoActivityH.videoView.start();

							// Removing first keeps a single progress runnable queued, so progress
							// is not ticked twice as fast.
							videoActivityH.handler.removeCallbacks(videoActivityH.progressUpdater);
							videoActivityH.handler.post(videoActivityH.progressUpdater);
			        	 }
					}
			        catch (Exception e) {
					}
				}
			});
	     
	        builder1.show();
	        
	        if (!videoActivityH.isPoll) { 
	        	// Pausing comes after show so the video stops behind the dialog; the negative
	        	// button resumes it.
	        	videoActivityH.videoView.pause();
	        }
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		try {
			if (!videoActivityH.isPoll) {
				if (!hasFocus) {
					//pause video while window is not focused
					videoActivityH.pausedByFocus = true;
					videoActivityH.videoView.pause();
					return;
				}
				if (videoActivityH.pausedByFocus) {
					//resume video
					videoActivityH.videoView.start();
					videoActivityH.handler.removeCallbacks(videoActivityH.progressUpdater);
					videoActivityH.handler.post(videoActivityH.progressUpdater);
				}
			}
		}
		catch (Exception e) {
		}
	}
}
