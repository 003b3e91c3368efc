/*
 * Runs the ad screen in two modes that share one set of fields: a video with countdown, progress
 * ring, hint image and replay screen, or, once buildLayout has run, a multiple-choice poll over a
 * background image. The listeners and PrepareVideoTask change these fields directly and call
 * showReplay and finishWithResult, while the tick runnables reschedule themselves on handler as
 * long as the video plays. Each report runnable starts a worker thread that fills the shared
 * session.request and refreshes it. finishWithResult ends the flow: it sends a result report if
 * none went out, sets the activity result and may ask for a number before finishing.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class VideoQuizController {
    VideoQuizController(VideoActivity activity) {
        this.activity = activity;
    }

    VideoActivity activity;
    ApiParamsBuilder paramsBuilder;
    RelativeLayout rootLayout;
    VideoPlayerView videoView;
    WebView webView;
    ImageView hintImage;
    ImageView volumeIcon;
    int screenHeight;
    int textColor;
    ScrollView scrollView;
    TextView questionText;
    LinearLayout optionsLayout;
    /**
     * Holds the option views of the question on screen only; it is cleared whenever the options
     * are rebuilt.
     */
    ArrayList<TextView> optionViews = new ArrayList<>();
    TextView counterText;
    LinearLayout introLayout;
    EditText feedbackInput;
    /**
     * session supplies the file paths, the reusable request object and the optional mobile prompt
     * used by finishWithResult.
     */
    VideoAdManager session;
    /**
     * quiz supplies the key sent with every report, the text colour, intro message, hint second
     * and the poll questions.
     */
    MediaConfig quiz;
    /**
     * Read fresh from the music stream before each use, so it only caches the last reading.
     */
    int currentVolume;
    int maxVolume;
    AudioManager audioManager;

    /**
     * Chooses one of two icon files by whether the music stream is at 0. It is called after each
     * volume change and on replay, so the icon follows the real stream level.
     */
    final void updateVolumeIcon() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0) {
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "mubn")));
        } else
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "subn")));
    }

    /**
     * Replaces the video screen with a poll. It builds a background image, a top header taking 20%
     * of the screen height, a scrolling question area taking 60% below it, and a bottom counter
     * taking 20%. It then posts reportStart. It needs session, quiz, rootLayout and paramsBuilder
     * set beforehand, and quiz.items must hold at least one question.
     */
    @SuppressLint("SetTextI18n")
    final void buildLayout() {
        // quiz.color is stored without the leading '#'. A malformed value makes parseColor throw
        // before any view is added.
        textColor = Color.parseColor("#" + quiz.color);
        // a poll: its reports are the answered kind (start 4, result 5 with the answers)
        answered = true;
        session.reloading = true;
        rootLayout.setBackgroundColor(Color.WHITE);
        screenHeight = DeviceUtils.getScreenHeight(activity);
        ImageView imageBg = new ImageView(activity);
        imageBg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imageBg.setScaleType(ImageView.ScaleType.FIT_XY);
        // session.videoPath is decoded as an image here, so in this mode it must name an image
        // file. decodeFile returns null for anything else, and the background then stays empty.
        imageBg.setImageBitmap(BitmapFactory.decodeFile(session.videoPath));
        rootLayout.addView(imageBg);
        scrollView = new ScrollView(activity);
        // With a screen height of 1920 this gives 1152 px. Together with the 384 px header and
        // footer, the three areas fill the screen.
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.6));
        // Refers to the header's id, which is set further down. RelativeLayout resolves the rule
        // at layout time, so the order of addView calls does not matter.
        scrollParams.addRule(RelativeLayout.BELOW, 2000);
        scrollView.setLayoutParams(scrollParams);

        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        questionText = new TextView(activity);
        questionText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.15)));
        questionText.setTextColor(textColor);
        questionText.setGravity(Gravity.CENTER);
        contentLayout.addView(questionText);
        // questionIndex is 0 on the first build, so the first question is shown. An empty items
        // list throws here.
        MediaItem question = quiz.items.get(questionIndex);
        questionText.setText(question.name);
        optionsLayout = new LinearLayout(activity);
        optionViews.clear();
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < question.values.length; i++) {
            TextView optionView = new TextView(activity);
            optionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.1)));

            optionView.setTextColor(textColor);
            optionView.setGravity(Gravity.CENTER);
            optionView.setText(question.values[i]);
            optionView.setOnClickListener(answerListener);
            // Ids start at 1, so the id of the tapped view is the 1-based option number that
            // answerListener records.
            optionView.setId(i + 1);

            optionViews.add(optionView);
            optionsLayout.addView(optionView);
        }
        contentLayout.addView(optionsLayout);
        scrollView.addView(contentLayout);
        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setId(2000);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.2));
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout.setLayoutParams(headerParams);
        rootLayout.addView(headerLayout);
        rootLayout.addView(scrollView);
        LinearLayout bottomLayout = new LinearLayout(activity);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER);
        counterText = new TextView(activity);
        counterText.setTextColor(textColor);
        counterText.setGravity(Gravity.CENTER);
        // The counter always starts at the first question. answerListener updates it as questions
        // advance.
        counterText.setText("1 از " + quiz.items.size());
        bottomLayout.addView(counterText);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.2));
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomParams);
        rootLayout.addView(bottomLayout);
        // An intro screen hides the questions until the start button is pressed
        if (!quiz.message.equals("")) {
            scrollView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            introLayout = new LinearLayout(activity);
            introLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            introLayout.setOrientation(LinearLayout.VERTICAL);
            introLayout.setGravity(Gravity.CENTER);

            TextView introText = new TextView(activity);
            introText.setTextColor(textColor);
            introText.setGravity(Gravity.CENTER);
            introText.setText(quiz.message);
            introText.setId(111);
            introLayout.addView(introText);

            Button startButton = new Button(activity);
            startButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            startButton.setGravity(Gravity.CENTER);
            startButton.setText("شروع");
            introLayout.addView(startButton);

            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    introLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            });
            rootLayout.addView(introLayout);
        }
        // answered was set to true above, so this start report goes out with the poll's type
        // value.
        handler.post(reportStart);
    }

    CircleProgressView progressBar;
    /**
     * Bound to the looper of the thread that constructs the controller. Every runnable posted
     * through it runs on that thread, including the UI updates.
     */
    final Handler handler = new Handler();
    /**
     * showReplay sets paused, and it switches the player and close taps into their replay
     * behaviour. answered marks poll mode. reported is set by the result-report worker.
     */
    boolean paused, answered, reported;
    boolean isPrepared = false;
    /**
     * durationMs feeds the progress ring; durationSeconds and watchedSeconds are whole seconds.
     */
    int durationMs, durationSeconds, watchedSeconds;
    /**
     * Sets the ring to the milliseconds left, repeating every 50 ms while the video plays. Once
     * playback stops it does not reschedule, so PlayerClickListener must post it again on replay.
     */
    final Runnable progressTick = new Runnable() {
        @Override
        public final void run() {
            progressBar.setProgress(durationMs - videoView.getCurrentPosition());
            if (videoView.isPlaying()) {
                handler.postDelayed(this, 50);
            }
        }
    };
    /**
     * Zero-based position in quiz.items; it ends equal to the item count once every question is
     * answered.
     */
    int questionIndex = 0;
    boolean playbackError;
    /**
     * Passed to setResult in finishWithResult; it stays 0 unless a listener assigns one of the
     * Dgad constants.
     */
    int resultCode;
    /**
     * Answer numbers joined by '|': choosing option 2 then option 1 builds "2|1|", which is
     * trimmed to "2|1" after the last question.
     */
    String userAnswers = "";
    /**
     * Every report shares session.request and sets url, params and useCache just before refresh.
     * Failures, including the 10 s connect and read timeouts, are swallowed.
     */
    final Runnable reportOpen = new Runnable() {
        @Override
        public final void run() {
            // The request runs on a new thread so the network call stays off the handler's thread.
            // The runnable itself only starts that thread.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        session.request.url = "https://api.videoads.example/v2/video_callback.php";
                        ArrayList<NameValuePair> reportParams = new ArrayList<>();
                        reportParams.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(paramsBuilder.context)));
                        reportParams.add(new BasicNameValuePair("key", quiz.key));
                        reportParams.add(new BasicNameValuePair("package", paramsBuilder.context.getPackageName()));
                        reportParams.add(new BasicNameValuePair("type", "3"));
                        reportParams.add(ApiParamsBuilder.getVersionParam());
                        session.request.params = reportParams;
                        session.request.useCache = false;
                        session.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
                    } catch (final Exception ex) {
                    }
                }
            }).start();
        }
    };

    /**
     * Records the tapped option's id and moves to the next question, rebuilding the option views
     * in place. After the last question it trims the separator, shows a toast, posts the answers
     * report and finishes with an OK result.
     */
    View.OnClickListener answerListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            questionIndex++;
            userAnswers += view.getId() + "|";
            if (questionIndex < quiz.items.size()) {
                MediaItem question = quiz.items.get(questionIndex);
                questionText.setText(question.name);
                // The previous question's options are removed first; otherwise the new ones would
                // be appended below them.
                optionsLayout.removeAllViews();
                optionViews.clear();
                for (int i = 0; i < question.values.length; i++) {
                    TextView optionView = new TextView(activity);
                    optionView.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.1)));
                    optionView.setTextColor(textColor);
                    optionView.setGravity(Gravity.CENTER);
                    optionView.setText(question.values[i]);
                    optionView.setOnClickListener(answerListener);
                    optionView.setId(i + 1);

                    optionViews.add(optionView);
                    optionsLayout.addView(optionView);
                }
                // questionIndex is zero-based, so after the first answer it is 1 and the counter
                // shows 2 of the item count.
                counterText.setText((questionIndex + 1) + " از " + quiz.items.size());
            } else {
                // drop the trailing separator
                userAnswers = userAnswers.substring(0, userAnswers.length() - 1);
                Toast.makeText(activity, "با تشکر", Toast.LENGTH_SHORT).show();
                // The answers go out through this explicit post. finishWithResult sends no second
                // result report, because answered is true in poll mode.
                handler.post(reportResult);
                resultCode = Dgad.DGAD_RESULT_OK;
                finishWithResult();
            }
        }
    };
    /**
     * Sends the final report. In poll mode it carries the joined answers under result; in video
     * mode it carries watchedSeconds under length. The type value is chosen by answered the same
     * way.
     */
    final Runnable reportResult = new Runnable() {
        @Override
        public final void run() {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Set at the start of the worker, so a request that later fails still
                        // counts as reported and is not retried.
                        reported = true;
                        session.request.url = "https://api.videoads.example/v2/video_callback.php";
                        ArrayList<NameValuePair> reportParams = new ArrayList<>();
                        reportParams.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(paramsBuilder.context)));
                        reportParams.add(new BasicNameValuePair("key", quiz.key));
                        reportParams.add(new BasicNameValuePair("package", paramsBuilder.context.getPackageName()));
                        reportParams.add(new BasicNameValuePair("type", answered ? "5" : "2"));
                        reportParams.add(ApiParamsBuilder.getVersionParam());
                        if (answered) {
                            reportParams.add(new BasicNameValuePair("result", userAnswers));
                        } else {
                            // watchedSeconds is the highest second reached by countdownTick. A
                            // clean completion replaces it with durationSeconds, and an error
                            // replaces it with 0.
                            reportParams.add(new BasicNameValuePair("length", String.valueOf(watchedSeconds)));
                        }

                        session.request.params = reportParams;
                        session.request.useCache = false;
                        session.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
                    } catch (final Exception ex) {
                    }
                }
            }).start();
        }
    };
    /**
     * Sends the dialog's number as "mobile", along with identifiers from DeviceUtils. The input text
     * is read on the worker thread.
     */
    final Runnable sendFeedback = new Runnable() {
        @Override
        public final void run() {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        session.request.url = "https://api.videoads.example/v2/video_callback.php";
                        ArrayList<NameValuePair> reportParams = new ArrayList<>();
                        reportParams.add(new BasicNameValuePair("token", DeviceUtils.getTokenFromMetaData(paramsBuilder.context)));
                        reportParams.add(new BasicNameValuePair("package", paramsBuilder.context.getPackageName()));
                        reportParams.add(new BasicNameValuePair("type", "8"));
                        reportParams.add(new BasicNameValuePair("mobile", feedbackInput.getText().toString()));
                        reportParams.add(new BasicNameValuePair("key", quiz.key));
                        reportParams.add(new BasicNameValuePair("mac", DeviceUtils.getDeviceId(paramsBuilder.context)));
                        reportParams.add(new BasicNameValuePair("nUni", DeviceUtils.getAndroidId(paramsBuilder.context)));
                        reportParams.add(ApiParamsBuilder.getVersionParam());
                        session.request.params = reportParams;
                        session.request.useCache = false;
                        session.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
                    } catch (final Exception ex) {
                    }
                }
            }).start();
        }
    };
    /**
     * This is posted from buildLayout and from onPrepared, so it can be sent more than once per
     * session. It carries only key, type and version.
     */
    final Runnable reportStart = new Runnable() {
        @Override
        public final void run() {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        session.request.url = "https://api.videoads.example/v2/video_callback.php";
                        ArrayList<NameValuePair> reportParams = new ArrayList<>();
                        reportParams.add(new BasicNameValuePair("key", quiz.key));
                        // Picks the poll type when buildLayout has set answered, otherwise the
                        // video type.
                        reportParams.add(new BasicNameValuePair("type", answered ? "4" : "1"));
                        reportParams.add(ApiParamsBuilder.getVersionParam());
                        session.request.params = reportParams;
                        session.request.useCache = false;
                        session.request.setConnectTimeout(10000).setReadTimeout(10000).refresh();
                    } catch (final Exception ex) {
                    }
                }
            }).start();
        }
    };

    /**
     * An imagePath of "0" ends the activity at once. Any other value swaps the video for the web view and
     * hint image and sends the result report if none was marked. paused makes the next player tap
     * replay from 0 and the next close tap finish.
     */
    final void showReplay() {
        // Pausing before paused is set stops the tick loops from rescheduling, since both check
        // isPlaying.
        videoView.pause();
        paused = true;
        if (session.imagePath.equals("0")) {
            finishWithResult();
        } else {
            hintImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // The volume icon's image is swapped for a third file while the replay screen shows.
            volumeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "rlbn")));
            // In video mode the result report is sent once, at the first replay screen. Poll mode
            // reports its answers separately.
            if (!reported && !answered) {
                handler.post(reportResult);
            }
        }
    }

    /**
     * Shows the seconds left in the ring's text and raises watchedSeconds to the furthest second
     * reached. For example, at 7,400 ms into a 12 s video it shows "5" and watchedSeconds becomes
     * at least 7. It repeats every second while playing.
     */
    Runnable countdownTick = new Runnable() {
        @Override
        public final void run() {
            int currentSecond = videoView.getCurrentPosition() / 1000;
            progressBar.setText(String.valueOf(durationSeconds - currentSecond));
            if (currentSecond > watchedSeconds) {
                watchedSeconds = currentSecond;
            }
            // The hint appears at most once. showHint is true only when onPrepared found
            // finishImageSecond strictly inside the video length.
            if (showHint && quiz.finishImageSecond == currentSecond) {
                hintImage.setVisibility(View.VISIBLE);
                showHint = false;
            }
            // Like progressTick, the loop stops when playback stops and is restarted only by
            // PlayerClickListener.
            if (videoView.isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Armed by onPrepared and cleared by countdownTick the first time it shows the hint.
     */
    boolean showHint = false;

    /**
     * Ends the screen. It clears AdConfig.videoShowing, sends the video result report if none was
     * sent, and sets the activity result. Then it either finishes at once or first shows a dialog
     * when session.mobile is set.
     */
    final void finishWithResult() {
        AdConfig.videoShowing = false;
        if (!reported && !answered) {
            handler.post(reportResult);
        }
        Intent data = new Intent();
        // The result must be set before finish for the caller to receive resultCode. It is set
        // here, ahead of the dialog, so either button's finish delivers it.
        activity.setResult(resultCode, data);
        // session.mobile is shown as the dialog message above a numeric input. Both buttons finish
        // the activity, but only the confirm button can send the number.
        if (session.mobile != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(session.mobile);
            builder.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    activity.finish();
                }
            });
            builder.setNegativeButton("تایید", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An empty input sends nothing; any other text is posted for sendFeedback to
                    // read.
                    if (feedbackInput.getText().toString().length() > 0) {
                        handler.post(sendFeedback);
                    }
                    dialog.cancel();
                    activity.finish();
                }
            });
            // Cancelling the dialog another way, such as with the back key, runs this empty
            // listener and leaves the activity open.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                }
            });
            // feedbackInput is created only here, so sendFeedback depends on this dialog having
            // been built first.
            feedbackInput = new EditText(activity);
            feedbackInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            feedbackInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            builder.setView(feedbackInput);
            builder.show();
        } else activity.finish();
    }
}
