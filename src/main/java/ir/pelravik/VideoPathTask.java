package ir.pelravik;

/**
 * Loads a video file into the controller's view and attaches the completion and prepared
 * listeners. Playback begins in the prepared listener, not here.
 */
final class VideoPathTask implements Runnable {
	final VideoController controller;
	final String path;

	VideoPathTask(VideoController controller, String path) {
		this.controller = controller;
		this.path = path;
	}

	@Override
	public final void run() {
		controller.videoView.setVideoPath(path);
		controller.videoView.setOnCompletionListener(new VideoCompletionListener(controller));
		controller.videoView.setOnPreparedListener(new VideoPreparedListener(controller));
	}
}
