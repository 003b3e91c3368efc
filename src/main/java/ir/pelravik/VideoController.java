/*
 * Coordinates one ad screen through state shared with the listener and task classes. Two
 * self-reposting runnables on one handler drive playback: one updates the seconds label, watched
 * time, finish image and close button every second, and the other updates the progress ring every
 * 50 ms. Both loops stop once the video is not playing. The quiz path builds its views in
 * buildLayout and advances through answerClickListener. Ending paths call finishWithResult, which
 * posts the result callback when needed, sets the activity result, and either finishes or first
 * asks for a phone number.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Drives one video or quiz ad screen: playback timers, the question flow, server callbacks and the
 * result returned to the activity. config, quiz, rootLayout, videoView, countdown and paramsBuilder
 * are assigned from outside before use.
 */
final class VideoController {

	/**
	 * Supplies the request object that the callback tasks fill, the video and end-image paths, and
	 * the optional phone prompt message.
	 */
	VideoAdManager config;
	AudioManager audioManager;
	/**
	 * Set by the result callback's worker. Once it is true, showReplay and finishWithResult skip
	 * posting the result task.
	 */
	boolean resultSent;
	/**
	 * Bound to the thread that constructs the controller. The updaters, callback triggers and UI
	 * tasks are all posted here.
	 */
	Handler handler = new Handler();
	int currentVolume;
	int maxVolume;

	/**
	 * Grows as, for example, "2|1|", and the trailing '|' is cut after the last question.
	 */
	String userAnswers = "";
	MediaConfig quiz;
	/**
	 * Zero-based index of the question on screen. It is incremented before the next question is
	 * drawn.
	 */
	int questionIndex = 0;
	LinearLayout answersLayout;
	ArrayList<TextView> answerViews = new ArrayList<TextView>();
	CircleProgressView countdown;
	int screenHeight;
	int textColor;
	TextView counterText;
	TextView questionText;
	EditText feedbackInput;
	/**
	 * Furthest whole second reached. It only grows during playback, and completion sets it to
	 * durationSeconds.
	 */
	int watchedSeconds;
	ApiParamsBuilder paramsBuilder;
	VideoActivity activity;
	VideoSurface videoView;
	/**
	 * Selects the poll form of the start and result callbacks. When it is set, showReplay and
	 * finishWithResult do not post the result task.
	 */
	boolean isPoll;
	ImageView finishImage;
	WebView imageWebView;
	/**
	 * True while the end view is shown. It switches the close and volume buttons from their
	 * play-time to their end-time behavior.
	 */
	boolean ended;
	/**
	 * True while a finish image is still due. It is cleared once the image is shown, so the image
	 * appears at most once per prepare.
	 */
	boolean pendingEndImage = false;
	RelativeLayout rootLayout;
	ScrollView scrollView;
	LinearLayout startPanel;
	int durationMs;
	int durationSeconds;
	ImageView volumeButton;
	/**
	 * Result code passed to setResult. Listeners set it to OK or FAILED before finishing.
	 */
	int result;
	ImageView closeButton;
	boolean pausedByFocus;
	boolean closeClicked;
	int callbackState;
	boolean shown;
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Position in whole seconds: 12 900 ms gives 12, and the label then shows
			// durationSeconds - 12.
			int currentSec = videoView.getCurrentPosition() / 1000;
			countdown.setText(String.valueOf(durationSeconds - currentSec));
			if (currentSec > watchedSeconds) {
				watchedSeconds = currentSec;
			}
			// show the finish image once playback reaches the configured second
			if (pendingEndImage && quiz.finishImageSecond == currentSec) {
				finishImage.setVisibility(View.VISIBLE);
				pendingEndImage = false;
			}
			// the close button appears once the ad's skip time has played
			if (currentSec >= quiz.skipTime) {
				closeButton.setVisibility(View.VISIBLE);
			}
			// The loop stops itself when playback pauses or ends. The prepared listener and the
			// replay click post it again.
			if (videoView.isPlaying()) {
				handler.postDelayed(this, 1000);
			}
		}
	};
	Runnable countdownUpdater = new Runnable() {
		@Override
		public void run() {
			int currentMs = videoView.getCurrentPosition();
			// Feeds the ring the remaining milliseconds: a 30 000 ms video at position 12 000 sets
			// 18 000 against the maximum set in the prepared listener.
			countdown.setProgress(durationMs - currentMs);
			if (videoView.isPlaying()) {
				handler.postDelayed(this, 50);
			}
		}
	};
	/**
	 * Created once. Each run starts a new worker thread, so posting a task twice sends its
	 * callback twice.
	 */
	Runnable sendMobileTask = new MobileCallbackTask(this);
	Runnable sendStartTask = new KeyCallbackTask(this);
	Runnable sendResultTask = new ResultCallbackTask(this);
	View.OnClickListener answerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			questionIndex++;
			// answers are recorded as 1-based option ids separated by '|'
			userAnswers = userAnswers + v.getId() + "|";

			// While questions remain, the answer rows are rebuilt in place for the next item, with
			// the same sizes and ids as in buildLayout.
			if (questionIndex < quiz.items.size()) {
				MediaItem item = quiz.items.get(questionIndex);
				questionText.setText(item.name);
				answersLayout.removeAllViews();
				answerViews.clear();
				for (int i = 0; i < item.values.length; i++) {
					TextView answerView = new TextView(activity);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.1));
					answerView.setLayoutParams(lp);
					answerView.setTextColor(textColor);
					answerView.setGravity(Gravity.CENTER);
					answerView.setText(item.values[i]);
					answerView.setOnClickListener(answerClickListener);
					answerView.setId(i + 1);
					answerViews.add(answerView);
					answersLayout.addView(answerView);
				}
				// The counter is 1-based: after the first answer, questionIndex is 1 and the label
				// starts with 2.
				counterText.setText((questionIndex + 1) + " \u0627\u0632 " + quiz.items.size());
			} else {
				// Drops the trailing '|', so "2|1|" becomes "2|1". At least one answer has been
				// appended by now, so the string is never empty here.
				userAnswers = userAnswers.substring(0, userAnswers.length() - 1);
				Toast.makeText(activity, "\u0628\u0627 \u062a\u0634\u06a9\u0631", Toast.LENGTH_SHORT).show();
				// finishWithResult skips its own post when isPoll is set, so for a poll this post
				// is where the answers are sent.
				handler.post(sendResultTask);
				result = Dgad.DGAD_RESULT_OK;
				finishWithResult();
			}
		}
	};
	Runnable sendOpenTask = new OpenCallbackTask(this);

	VideoController(VideoActivity activity) {
		this.activity = activity;
	}

	/**
	 * Builds the quiz screen inside rootLayout: a full-size background image, a top box, a scrolling
	 * question area and a bottom counter bar. quiz, config and rootLayout must be set first.
	 */
	@SuppressLint("SetTextI18n")
	final void buildLayout() {
		// quiz.color is hex without the leading '#'. Color.parseColor throws
		// IllegalArgumentException on a malformed value.
		textColor = Color.parseColor("#" + quiz.color);
		config.reloading = true;
		rootLayout.setBackgroundColor(Color.WHITE);
		screenHeight = DeviceUtils.getScreenHeight(activity);

		ImageView bgImageView = new ImageView(activity);
		bgImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The background is decoded from config.videoPath, so on this path that file is an image.
		// A failed decode gives null and an empty view.
		Bitmap bgBitmap = BitmapFactory.decodeFile(config.videoPath);
		bgImageView.setImageBitmap(bgBitmap);
		rootLayout.addView(bgImageView);

		scrollView = new ScrollView(activity);
		// Heights are fractions of screen height: 60% for this scroll area, 15% for the question,
		// 10% per answer, and 20% each for the top box and the bottom bar.
		RelativeLayout.LayoutParams scrollLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.6));
		// Id 2000 is given to ctaContainer further down. RelativeLayout resolves the rule at
		// layout time, so the order in which views are added does not matter.
		scrollLp.addRule(RelativeLayout.BELOW, 2000);
		scrollView.setLayoutParams(scrollLp);

		LinearLayout contentWrapper = new LinearLayout(activity);
		contentWrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentWrapper.setGravity(Gravity.CENTER);
		contentWrapper.setOrientation(LinearLayout.VERTICAL);

		questionText = new TextView(activity);
		questionText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.15)));
		questionText.setTextColor(textColor);
		questionText.setGravity(Gravity.CENTER);
		contentWrapper.addView(questionText);

		// Throws if quiz.items is empty.
		MediaItem firstItem = quiz.items.get(questionIndex);
		questionText.setText(firstItem.name);

		answersLayout = new LinearLayout(activity);
		// Cleared because answerViews holds only the current question's rows.
		answerViews.clear();
		answersLayout.setOrientation(LinearLayout.VERTICAL);

		for (int idx = 0; idx < firstItem.values.length; idx++) {
			TextView answerView = new TextView(activity);
			LinearLayout.LayoutParams answerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.1));
			answerView.setLayoutParams(answerLp);
			answerView.setTextColor(textColor);
			answerView.setGravity(Gravity.CENTER);
			answerView.setText(firstItem.values[idx]);
			answerView.setOnClickListener(answerClickListener);
			answerView.setId(idx + 1);
			answerViews.add(answerView);
			answersLayout.addView(answerView);
		}

		contentWrapper.addView(answersLayout);
		scrollView.addView(contentWrapper);

		LinearLayout ctaContainer = new LinearLayout(activity);
		ctaContainer.setId(2000);
		RelativeLayout.LayoutParams ctaLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.2));
		ctaLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ctaContainer.setLayoutParams(ctaLp);
		rootLayout.addView(ctaContainer);

		rootLayout.addView(scrollView);

		LinearLayout bottomBar = new LinearLayout(activity);
		bottomBar.setOrientation(LinearLayout.VERTICAL);
		bottomBar.setGravity(Gravity.CENTER);

		counterText = new TextView(activity);
		counterText.setTextColor(textColor);
		counterText.setGravity(Gravity.CENTER);
		// First counter label: the current number, a fixed word, then the total.
		// answerClickListener rewrites it after each answer.
		counterText.setText("1 \u0627\u0632 " + quiz.items.size());
		bottomBar.addView(counterText);

		RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.2));
		bottomLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams(bottomLp);
		rootLayout.addView(bottomBar);

		// A non-empty intro text hides the questions and counter behind a start panel until its
		// button is pressed. quiz.message must not be null.
		if (!quiz.message.equals("")) {
			scrollView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			startPanel = new LinearLayout(activity);
			startPanel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			startPanel.setOrientation(LinearLayout.VERTICAL);
			startPanel.setGravity(Gravity.CENTER);

			TextView startInfoText = new TextView(activity);
			startInfoText.setTextColor(textColor);
			startInfoText.setGravity(Gravity.CENTER);
			startInfoText.setText(quiz.message);
			startInfoText.setId(111);
			startPanel.addView(startInfoText);

			Button startButton = new Button(activity);
			startButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			startButton.setGravity(Gravity.CENTER);
			startButton.setText("\u0634\u0631\u0648\u0639");
			startPanel.addView(startButton);

			// Only visibility changes, because the question rows already exist.
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPanel.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);
				}
			});

			rootLayout.addView(startPanel);
		}
		// On the quiz path the start callback is posted here. On the video path it is posted by
		// the prepared listener.
		handler.post(sendStartTask);
	}

	/**
	 * The close button's action: shows the end view first, and closes after the end.
	 */
	final void close() {
		// A fresh listener holds only the controller, so this behaves the same as a click on the
		// button.
		new ActionClickListener(this).onClick(closeButton);
	}

	/**
	 * Reads the live stream volume, not the cached currentVolume, so the icon matches the stream
	 * even after changes made elsewhere. The icon file is looked up by name and decoded on every
	 * call.
	 */
	final void updateVolumeIcon() {
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume == 0) {
			volumeButton.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "mubn")));
		} else {
			volumeButton.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "subn")));
		}
	}

	/**
	 * Pausing makes both updater loops stop on their next tick. If config.imagePath is "0", the
	 * screen finishes at once. Otherwise the finish image and web view replace the video, and the
	 * volume button takes the replay icon.
	 */
	final void showReplay() {
		videoView.pause();
		ended = true;

		if (config.imagePath.equals("0")) {
			finishWithResult();
			return;
		}

		finishImage.setVisibility(View.VISIBLE);
		imageWebView.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);
		countdown.setVisibility(View.GONE);
		volumeButton.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "rlbn")));
		// finishWithResult repeats this same check later, so a result not yet marked as sent is
		// posted there too.
		if (!resultSent && !isPoll) {
			handler.post(sendResultTask);
		}
	}

	/**
	 * Builds a dialog, so it must run on the activity's UI thread.
	 */
	final void finishWithResult() {
		// The static flag is cleared first, so it is reset even when finishing waits on the
		// dialog.
		AdConfig.videoShowing = false;
		if (!resultSent && !isPoll) {
			handler.post(sendResultTask);
		}
		Intent resultIntent = new Intent();
		// The result is set before any finish call, so the caller receives it whichever branch
		// runs.
		activity.setResult(result, resultIntent);

		// A non-null config.mobile turns the exit into a prompt showing that message and a number
		// field. The activity finishes only when one of the two buttons is pressed.
		if (config.mobile != null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setMessage(config.mobile);
			// The positive button only closes. The negative button sends the typed number when it
			// is non-empty, then closes.
			dialogBuilder.setPositiveButton("\u0628\u0633\u062a\u0646", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					activity.finish();
				}
			});
			dialogBuilder.setNegativeButton("\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String phone = feedbackInput.getText().toString();
					if (phone.length() > 0) {
						handler.post(sendMobileTask);
					}
					dialog.cancel();
					activity.finish();
				}
			});
			// This listener does nothing, so a cancel by other means leaves the activity open.
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			// Created before show(). MobileCallbackTask reads it later from this field.
			feedbackInput = new EditText(activity);
			feedbackInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			feedbackInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialogBuilder.setView(feedbackInput);
			dialogBuilder.show();
		} else {
			activity.finish();
		}
	}
}
