/*
 * Full-screen activity that shows an ad either as a poll, in portrait with a layout built by the
 * controller, or as a video, in landscape with overlay controls. It creates a VideoController that
 * holds the shared state: the config, the views, the handler, the flags and the result. The
 * listeners and tasks created here read and change that same state. onCreate checks the "path"
 * extra and the global config first, and ends with a failed result if either is missing. Otherwise
 * it builds the views, sets them as content and then posts VideoPathTask. The back key, the volume
 * keys and focus changes all act through the controller, pausing or resuming the video and
 * reposting progressUpdater.
 */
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
 * Keeps only the controller reference; views, flags and the result are read and written through it
 * by this activity and by the listeners it creates.
 */
public class VideoActivity extends Activity implements Proguard{

	VideoController controller;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		//hide activity title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//hide status bar
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
    	
		controller = new VideoController(this);
    	
    	// The poll extra chooses the whole layout branch below, as well as the screen orientation
    	// set here.
    	controller.isPoll = controller.activity.getIntent().getExtras().getBoolean("poll");
    	if (controller.isPoll) {
			controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else {
			controller.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}		
    	
		// callbackState and shown are reset for this launch before any view or listener exists.
		controller.callbackState = 0;
		controller.shown = false;
		
		// The config comes from the static AdConfig.videoManager, not from the intent; only the
		// path is passed as an extra.
		controller.config = AdConfig.videoManager; 		//use general config

		final String adPath = controller.activity.getIntent().getExtras().getString("path");
		// An ad fails when the path is null or empty, the config is absent, or isValid() is false;
		// the early return keeps any view from being built.
		if (adPath == null || adPath.equals("") || controller.config == null || !controller.config.isValid()) {
			//check if ad is not set in AdConfig
			controller.result = Dgad.DGAD_RESULT_FAILED;
			controller.finishWithResult();
			
			return;
		}

		//set ad params 
		controller.quiz = controller.config.ads.get(0);
		// Only the first ad of config.ads is used, so the list must hold at least one entry or
		// get(0) throws.
		controller.paramsBuilder = new ApiParamsBuilder(controller.activity);
		
		//create parent relative layout
		controller.rootLayout = new RelativeLayout(controller.activity);
		controller.rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		controller.rootLayout.setBackgroundColor(Color.TRANSPARENT);
		controller.rootLayout.setGravity(Gravity.CENTER);

		//init close button
		controller.closeButton = new ImageView(controller.activity);
		// The close button is created in both branches, so onBackPressed can read its visibility
		// in poll mode as well, where it stays GONE.
		controller.closeButton.setVisibility(View.GONE);
		
		if (controller.isPoll) {
			
			// In poll mode none of the video views below are created; videoView stays unset, so
			// the later video calls are guarded by !isPoll.
			controller.buildLayout();
		}
		else {
			//init video surface
			controller.videoView = new VideoSurface(controller.activity);
			controller.videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Touches and clicks on the video surface go to separate listeners, both holding the
			// controller.
			controller.videoView.setOnTouchListener(new TouchClickListener(controller));
			controller.videoView.setOnClickListener(new StoreOpenListener(controller));
			controller.rootLayout.addView(controller.videoView);

			//init image web view
			controller.imageWebView = new WebView(controller.activity);
			controller.imageWebView.getSettings().setLoadWithOverviewMode(true);
			controller.imageWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			controller.imageWebView.setFocusable(false);
			controller.imageWebView.setFocusableInTouchMode(false);
			controller.imageWebView.setInitialScale(100);
			controller.imageWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			controller.imageWebView.setScrollbarFadingEnabled(false);
			controller.imageWebView.setBackgroundColor(Color.TRANSPARENT);
			controller.imageWebView.setVerticalScrollBarEnabled(false);
			controller.imageWebView.setHorizontalScrollBarEnabled(false);
			controller.imageWebView.getSettings().setUseWideViewPort(false);
			
			String data = "<meta name='viewport' content='user-scalable=no'/><body style='align:center;margin:0;padding:0;'>";
            data += "<img width=100% heigth=100% src=\"file://" + controller.config.imagePath + "\">";

            controller.imageWebView.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
            // The image view starts hidden.
            controller.imageWebView.setVisibility(View.GONE);
            // Returning true only for ACTION_MOVE consumes drags, while down and up events pass
            // through, so a tap still reaches the click listener below.
            controller.imageWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Don't allow scrolling, it allows the user to move up/down and right/left
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
            controller.imageWebView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap on the image only refreshes the volume icon.
					controller.updateVolumeIcon();
				}
			});
            
            controller.rootLayout.addView(controller.imageWebView);
			
            //init circle progressview
            controller.countdown = new CircleProgressView(controller.activity);
			// Button sizes scale from this value; for a screen size of 1000, size is 130, strokes are
			// 13, the close button is 104, the volume button is 78 and the margin is 13.
			int size = (int) (DeviceUtils.getScreenSize(controller.activity) * 0.13f);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			controller.countdown.setLayoutParams(params);
			// The stroke width uses integer division, so a size of 135 gives 13 rather than 13.5.
			controller.countdown.setFinishedStrokeWidth(size / 10);
			controller.countdown.setUnfinishedStrokeWidth(size / 10);
			controller.countdown.setFinishedStrokeColor(Color.LTGRAY);
			controller.countdown.setUnfinishedStrokeColor(Color.TRANSPARENT);
			controller.countdown.setTextColor(Color.LTGRAY);
			controller.rootLayout.addView(controller.countdown);

            //init close button
			int margin = (int) (size * 0.1);
			// The close button is a square of 80% of size, placed at the top right.
			params = new RelativeLayout.LayoutParams((int) (size * 0.8), (int) (size * 0.8));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, margin, margin, 0);
			controller.closeButton.setLayoutParams(params);
			controller.closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			// The icon is decoded from a file path that DeviceUtils resolves; decodeFile returns
			// null if the file cannot be read, which leaves the view without an image.
			controller.closeButton.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(controller.activity, "clbn")));
			controller.closeButton.setVisibility(View.GONE);
			controller.closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The flag is set before close() runs, so it is already true while close
					// executes.
					controller.closeClicked = true;
					
					controller.close();
				}
			});
			controller.rootLayout.addView(controller.closeButton);
			
			//volume button
			controller.audioManager = (AudioManager) controller.activity.getSystemService(Context.AUDIO_SERVICE);
			// The maximum volume of the music stream is cached on the controller before
			// updateVolumeIcon first runs.
			controller.maxVolume = controller.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			controller.volumeButton = new ImageView(controller.activity);

			params = new RelativeLayout.LayoutParams((int) (size * 0.6), (int) (size * 0.6));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(margin, margin, 0, 0);
			controller.volumeButton.setLayoutParams(params);
			controller.volumeButton.setScaleType(ImageView.ScaleType.FIT_XY);
			controller.volumeButton.setOnClickListener(new ReplayVolumeClickListener(controller));
			// Called before addView so the button shows an icon for the current volume as soon as
			// it appears.
			controller.updateVolumeIcon();
			controller.rootLayout.addView(controller.volumeButton);

			//finish image: the end picture, shown at the ad's finish-image second and at the end
			controller.finishImage = new ImageView(controller.activity);
			// The finish image is twice as wide as it is tall, at the bottom right; with a size of
			// 130 it is 260 by 130, with a margin of 13.
			params = new RelativeLayout.LayoutParams(size * 2, size);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, margin, margin);
			controller.finishImage.setLayoutParams(params);
			controller.finishImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// It uses the same image file as the web view above.
			controller.finishImage.setImageBitmap(BitmapFactory.decodeFile(controller.config.imagePath));
			controller.finishImage.setVisibility(View.GONE);
			controller.finishImage.setOnClickListener(new StoreOpenListener(controller));
			controller.rootLayout.addView(controller.finishImage);
		}
		
		// setContentView runs after every view is added; the posted task below relies on the
		// layout already being in place.
		controller.activity.setContentView(controller.rootLayout);

		if (!controller.isPoll) {
			//play video after show layout
			try {
				// Posting delays VideoPathTask until onCreate has returned; run() is called
				// directly on the handler's thread, so no new thread starts.
				controller.handler.post(new Runnable() {
					@Override
					public void run() {
						new VideoPathTask(controller, adPath).run();
					}
				});
			}
			catch (Exception e) {
				// This handles only a failure of post itself; exceptions thrown inside the task's
				// run() are not caught here.
				controller.result = Dgad.DGAD_RESULT_FAILED;
				controller.finishWithResult();
			}
		}		
    }    

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On key-up the system has already changed the volume, so the icon is refreshed and the
        // event consumed.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
        	controller.updateVolumeIcon();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

	@Override
	public void onBackPressed() {		
		// The checks run in order: a finished ad exits with OK, a visible close button closes with
		// OK, and otherwise a dialog is shown only when confirmExit or poll mode is set. In the
		// remaining case the press is ignored, since super is never called.
		if (controller.ended) {
			//send callback to client
			controller.result = Dgad.DGAD_RESULT_OK;
			controller.finishWithResult();
		}
		else if (controller.closeButton.getVisibility() == View.VISIBLE) {
			//send callback to client
			controller.result = Dgad.DGAD_RESULT_OK;
			controller.close();
		}
		else if ((controller.config.confirmExit) || (controller.isPoll)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
	        builder.setMessage(controller.config.exitMessage);
	        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Visibility is checked again at click time, because the close button may have
					// appeared while the dialog was open; without it the result is USER_CANCEL.
					if (controller.closeButton.getVisibility() == View.VISIBLE) {
						//send callback to client
						controller.result = Dgad.DGAD_RESULT_OK;
						controller.close();
					}
					else {
						//send callback to client
                        controller.result = Dgad.DGAD_RESULT_USER_CANCEL;
						controller.finishWithResult();
					}
				}
			});
	        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling the dialog resumes the video and restarts the progress updater.
					dialog.cancel();
					
					 //resume video
			         try {
			        	 if (!controller.isPoll) {
				        	controller.videoView.start();

							// Removing any pending progressUpdater before posting keeps a single
							// updater loop running.
							controller.handler.removeCallbacks(controller.progressUpdater);
							controller.handler.post(controller.progressUpdater);
			        	 }
					}
			        catch (Exception e) {
					}
				}
			});
	     
	        builder.show();
	        
	        // show() does not block, so the video is paused right after the dialog appears.
	        if (!controller.isPoll) { 
	        	controller.videoView.pause();
	        }
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		try {
			if (!controller.isPoll) {
				if (!hasFocus) {
					//pause video while window is not focused
					controller.pausedByFocus = true;
					// pausedByFocus is not cleared anywhere in this method, so once it is set,
					// every later focus gain resumes playback.
					controller.videoView.pause();
					return;
				}
				if (controller.pausedByFocus) {
					//resume video
					controller.videoView.start();
					// The pending updater is removed before it is reposted, so no second progress
					// loop starts.
					controller.handler.removeCallbacks(controller.progressUpdater);
					controller.handler.post(controller.progressUpdater);
				}
			}
		}
		catch (Exception e) {
		}
	}
}
