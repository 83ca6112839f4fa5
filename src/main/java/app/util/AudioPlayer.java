package app.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import app.core.App;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Wraps {@link MediaPlayer} and provides extra functions with internal state */
public class AudioPlayer
		implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener
{
	/**
	 * These are bit flags, so several can be set together; STATE_NAMES must keep the same order as
	 * the bits, lowest first.
	 */
	public static final int
			STATE_LOADED = 0x1, // player created
			STATE_PREPARING = 0x2, // data source set, waiting for onPrepared
			STATE_PREPARED = 0x4,
			STATE_SEEKING = 0x8,  // waiting for the seek callback
			STATE_STARTED = 0x10,
			STATE_PAUSED = 0x20,
			STATE_COMPLETED = 0x40;
	private static final String[] STATE_NAMES = new String[] {
			"LOADED",
			"PREPARING",
			"PREPARED",
			"SEEKING",
			"STARTED",
			"PAUSED",
			"COMPLETED"
	};
	private MediaPlayer mediaPlayer;
	private ProgressCallback progressCallback;
	private StateListener stateListener;
	private volatile int state;
	private String currentFile, pendingFile, basePath;
	private float volume = 1;
	private int duration, seekBase, elapsedOffset;
	private List<PlayerTask> scheduledTasks = new LinkedList<>(), activeTasks  = new LinkedList<>();

	protected AudioPlayer() {
	}

	private void setState(int state) {
		synchronized (this) {
			this.state = state;
		}
		if (stateListener != null)
			stateListener.onStateChanged(this.state);
	}

	private void updateState(int clear, int set) {
		synchronized (this) {
			state &= ~clear;
			state |= set;
		}
		if (stateListener != null)
			stateListener.onStateChanged(state);
	}

	private void setStateFlag(int flag, boolean add) {
		synchronized (this) {
			if (add) {
				state |= flag;
			} else {
				state &= ~flag;
			}
		}
		if (stateListener != null)
			stateListener.onStateChanged(state);
	}

	private String stateName() {
		return UiUtils.flagsToString(state, STATE_NAMES);
	}

	private void resetPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		setState(0);
		currentFile = pendingFile = null;
		progressCallback = null;
	}

	private void handleError(Exception e, String msg) {
		AppLog.logError("%s %s", msg, e);
		resetPlayer();
	}

	public void setStateListener(StateListener listener) {
		this.stateListener = listener;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	private int computeDelay(PlayerTask task) {
		int delay = task.delay;
		// The low two bits of the id pick the mode: 1 counts the delay from the current position,
		// 2 counts it back from the end, anything else uses it as a fixed delay. For example, with
		// duration 60000, delay 5000 and position 10000, mode 2 gives 45000. A negative result
		// becomes 0, so the task runs at once.
		switch (task.id & 3) {
			case 1:
				delay -= getPosition();
				break;
			case 2:
				delay = duration - delay - getPosition();
				break;
			default:
		}
		return delay < 0? 0 : delay;
	}

	private Thread playbackThread;
	private long startTime;

	// Volume ranges from 0.0f to 1.0f
	public void setVolume(float volume) {
		this.volume = volume;
		if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
	}

	/** Starts playback of the prepared file and posts the scheduled tasks */
	public void start() {
		if (!hasState(STATE_PREPARED)) {
			AppLog.logError("Called without a prepared file: %s", stateName());
			return;
		}
		if (hasState(STATE_STARTED)) {
			AppLog.logError("Called when %s is already started: %s", currentFile, stateName());
			return;
		}
		AppLog.logDebug("state=%s", stateName());
		// Posts left over from an earlier start are removed first so no task is queued twice.
		for (PlayerTask task: activeTasks) App.mainHandler.removeCallbacks(task);
		activeTasks.clear();
		Iterator<PlayerTask> iterator = scheduledTasks.iterator();
		while (iterator.hasNext()) {
			PlayerTask task = iterator.next();
			// Tasks flagged with 4 run only once
			if ((task.id & 4) != 0)
				iterator.remove();
			// A task flagged with 4 still runs on this start but is not posted again on later
			// starts.
			activeTasks.add(task.setScheduled(true));
			App.mainHandler.postDelayed(task, computeDelay(task));
		}
		try {
			mediaPlayer.start();
			// Clearing COMPLETED here allows a completed file to be started again.
			updateState(STATE_STARTED | STATE_COMPLETED, STATE_STARTED);
		} catch (IllegalStateException e) {
			handleError(e, "DroidPlay.start: Error starting media player");
		}
	}

	/**
	 * @param done Treat the stop as a completion of the file
	 * @return False if there is no player or stopping it failed
	 */
	public boolean stop(boolean done) {
		if (mediaPlayer == null)
			return false;
		synchronized (this) {
			for (PlayerTask task: activeTasks) App.mainHandler.removeCallbacks(task);
			activeTasks.clear();
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				resetPlayer();
				return false;
			}
			// A stopped player has to be prepared again before it can start or seek.
			updateState(STATE_PREPARED | STATE_SEEKING | STATE_STARTED | STATE_PAUSED | STATE_COMPLETED, 0);
			AppLog.logDebug("%s, done=%s, state =%s", currentFile, done, stateName());
			if (done) {
				// A stop treated as done goes through the same completion path as the player's own
				// callback.
				onCompletion(mediaPlayer);
			} else {
				notifyProgress(1);
				pendingFile = null;
				progressCallback = null;
			}
			return true;
		}
	}

	/**
	 * Position in ms
	 */
	public void seekTo(int position) {
		seek(position, false);
	}

	protected void seek(int pos, boolean silent) {
		if (!hasState(STATE_PREPARED))
			AppLog.logError("Called without a prepared file: %s", stateName());
		else if (hasState(STATE_SEEKING))
			AppLog.logError("Called when the file is already seeking: %s", stateName());
		else if (hasState(STATE_COMPLETED))
			AppLog.logError("Called when the file is done: %s", stateName());
		else {
			AppLog.logDebug("state=%s", stateName());
			synchronized (this) {
				for (PlayerTask task: activeTasks) App.mainHandler.removeCallbacks(task);
				activeTasks.clear();
				if (!silent)
					notifyProgress(0);
				try {
					seekBase = pos;
					mediaPlayer.seekTo(pos);
					setStateFlag(STATE_SEEKING, true);
				} catch (IllegalStateException e) {
					handleError(e, "DroidPlay.seek: Error seeking to " + pos + "ms");
				}
			}
		}
	}

	/** @return Local position in ms if running, or -1 if there is no player */
	public int getPosition() {
		if (mediaPlayer != null) {
			// With simulated playback the position comes from the wall clock: time played before
			// plus time since the last start. It does not include a seek target.
			return App.simulatePlayback? elapsedOffset + (isPlaying() ? (int) (System.currentTimeMillis() - startTime) : 0) : mediaPlayer.getCurrentPosition();
		} else
			return -1;
	}

	public boolean isPlaying() {
		return hasState(STATE_STARTED) && !hasState(STATE_PAUSED);
	}

	public boolean hasState(int flags) {
		return (flags & state) != 0;
	}

	public boolean pause() {
		// A pause keeps the active task list, so resume() can post the same tasks again with
		// delays worked out afresh.
		if (!hasState(STATE_STARTED) || hasState(STATE_PAUSED)) {
			AppLog.logError("Called when media is not playing: %s", stateName());
			return false;
		} else {
			synchronized (this) {
				for (PlayerTask t: activeTasks) App.mainHandler.removeCallbacks(t);
				try {
					mediaPlayer.pause();
					setStateFlag(STATE_PAUSED, true);
					return true;
				} catch (IllegalStateException e) {
					handleError(e, "DroidPlay.pause: Error");
					return false;
				}
			}
		}
	}

	/**
	 * @param filename File path relative to {@link #basePath}
	 * @param cl Callback for display events, may be null
	 */
	public boolean prepare(String filename, ProgressCallback cl) {
		AppLog.logDebug("filename=%s", filename);
		synchronized (this) {
			// Asking again for the file that is already being prepared is accepted without
			// resetting the player.
			if (filename.equals(pendingFile)) return true;
		}
		// A player that stopped cleanly is reused; a new one is built only when there is none or
		// stopping it failed.
		boolean stopped = stop(false);
		try {
			if (!stopped) {
				mediaPlayer = new MediaPlayer() {
					// Simulated playback: sleeps for the remaining duration
					private void waitForCompletion(long begun) {
						boolean completed = false;
						try {
							// The sleep uses only the time not yet played, so a pause followed by
							// a resume does not play the full length again.
							Thread.sleep(getDuration() - elapsedOffset);
							completed = true;
						} catch (InterruptedException e) {
							// interrupted by pause() or stop()
						}
						// Runs on both completion and interrupt, so the played time is kept across
						// a pause; it counts from this thread's start, as a resume may set another.
						elapsedOffset += System.currentTimeMillis() - begun;
						if (completed) {
							onCompletion(mediaPlayer);
						}
					}

					@Override
					public void pause() {
						if (App.simulatePlayback) {
							try {
								playbackThread.interrupt();
							} catch (Exception e) {
								// no playback thread was started
							}
						} else
							super.pause();
					}

					@Override
					public void start() {
						if (App.simulatePlayback) {
							// A start after completion plays the file again from its beginning.
							if (hasState(STATE_COMPLETED)) elapsedOffset = 0;
							long begun = startTime = System.currentTimeMillis();
							playbackThread = new Thread(() -> waitForCompletion(begun));
							playbackThread.start();
						} else
							super.start();
					}

					@Override
					public void stop() {
						if (App.simulatePlayback) {
							try {
								playbackThread.interrupt();
							} catch (Exception e) {
								// no playback thread was started
							}
						} else
							super.stop();
					}
				};
				setState(STATE_LOADED);
				mediaPlayer.setWakeMode(App.appContext, PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
			}
			seekBase = elapsedOffset = 0;
			progressCallback = cl;
			// Set before prepareAsync() so a repeated call for the same file returns early and
			// onPrepared() can move it to currentFile.
			pendingFile = filename; // Save the filename before we begin processing
			updateState(STATE_PREPARING | STATE_PREPARED, STATE_PREPARING);
			mediaPlayer.reset();
			mediaPlayer.setDataSource(basePath + filename);
		} catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
			handleError(e, "DroidPlay.prepare: Error loading " + filename);
			return false;
		}
		// Called outside the try block, so an IllegalStateException from it is not turned into
		// handleError.
		mediaPlayer.prepareAsync();
		return true;
	}

	public boolean resume() {
		if (!hasState(STATE_PAUSED)) {
			AppLog.logError("Called when media is not paused: %s", stateName());
			return false;
		}
		synchronized (this) {
			try {
				mediaPlayer.start();
				setStateFlag(STATE_PAUSED, false);
			} catch (IllegalStateException e) {
				handleError(e, "DroidPlay.resume: Error");
				return false;
			}
			for (PlayerTask task: activeTasks) {
				App.mainHandler.postDelayed(task.setScheduled(true), computeDelay(task));
			}
			return true;
		}
	}

	/**
	 * Registers a task that is posted with its delay whenever playback starts.
	 */
	public void addActiveTask(PlayerTask task) {
		if (activeTasks.remove(task))
			App.mainHandler.removeCallbacks(task);
		// The owner list is the one run() removes the task from when it fires.
		task.owner = activeTasks;
		if (!scheduledTasks.contains(task))
			scheduledTasks.add(task);
	}

	public void removeTask(PlayerTask task) {
		task.setScheduled(false).owner = null;
		if (activeTasks.remove(task))
			App.mainHandler.removeCallbacks(task);
		scheduledTasks.remove(task);
	}

	/**
	 * Releases the player and drops all tasks; the object is not usable afterwards.
	 */
	protected void release() {
		resetPlayer();
		for (PlayerTask task: activeTasks)
			App.mainHandler.removeCallbacks(task);
		// The lists are set to null, so any later start, task call or prepare will fail.
		activeTasks = scheduledTasks = null;
		basePath = null;
	}

	/**
	 * In ms. May or may not be valid, depending on the state
	 */
	public int getDuration() {
		return mediaPlayer != null? mediaPlayer.getDuration() : -1;
	}

	@Nullable
	public ProgressCallback getProgressCallback() {
		return progressCallback;
	}

	/** Returns player status code compatible with {@link android.media.session.PlaybackState} */
	public int getStatus() {
		if (hasState(STATE_PAUSED))
			return PlaybackState.STATE_PAUSED;
		else if (hasState(STATE_STARTED))
			return PlaybackState.STATE_PLAYING;
		else if (hasState(STATE_SEEKING))
			return PlaybackState.STATE_REWINDING;
		else if (hasState(STATE_PREPARING))
			return PlaybackState.STATE_BUFFERING;
		else
			return hasState(STATE_LOADED | STATE_PREPARED)? PlaybackState.STATE_STOPPED : PlaybackState.STATE_NONE;
	}

	public static abstract class PlayerTask implements Runnable {
		private final int id;
		private boolean scheduled;
		private int delay;
		private List<PlayerTask> owner;

		protected PlayerTask(int id) {
			this.id = id;
		}

		private PlayerTask setScheduled(boolean scheduled) {
			this.scheduled = scheduled;
			return this;
		}

		public PlayerTask setDelay(int delay) {
			this.delay = delay;
			return this;
		}

		/** Called when the task fires while it is scheduled. */
		public abstract void execute();

		@Override
		public final void run() {
			// The task leaves its owner list every time it fires, but execute() runs only if it
			// was still marked scheduled. removeTask() clears that mark and so cancels a post
			// already queued.
			owner.remove(this);
			if (scheduled) {
				execute();
				scheduled = false;
			}
		}
	}

	protected void notifyProgress(int type) {
		ProgressCallback cl = progressCallback;
		if (cl != null) {
			int position = getPosition();
			int duration = getDuration();
			int elapsed = position - seekBase;
			// Nothing is reported until playback has moved past the seek base and the duration is
			// known, so a stop right after a seek sends no pause event.
			if (elapsed > 0 && duration > 0) {
				cl.position = position;
				cl.elapsed = elapsed;
				cl.duration = duration;
				switch (type) {
					case 0:
						cl.onStarted();
						break;
					case 1:
						cl.onPaused();
						break;
					case 2:
						cl.onCompleted();
						break;
				}
			}
		}
	}

	public abstract static class ProgressCallback {
		// Current position, time played since the last seek, and total duration, in ms
		protected int position, elapsed, duration;

		protected ProgressCallback() {
		}

		protected abstract void onStarted();
		protected abstract void onPaused();
		protected abstract void onCompleted();
	}

	public interface StateListener {
		void onStateChanged(int playerState);
	}

	///// Implement MediaPlayer callbacks /////

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		AppLog.traceDebug();
		setStateFlag(STATE_SEEKING, false);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		synchronized (this) {
			updateState(STATE_PREPARING | STATE_PREPARED, STATE_PREPARED);
			currentFile = pendingFile;
			pendingFile = null;
			duration = player.getDuration();
		}
		AppLog.logDebug("state=%s", stateName());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int error) {
		AppLog.logError("state=%s, what=%d, extra=%d", stateName(), what, error);
		resetPlayer();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AppLog.traceDebug();
		// Clearing STARTED means isPlaying() is false after completion, while a player that ran to
		// its end stays PREPARED for another start (stop(true) has already cleared it).
		updateState(STATE_STARTED | STATE_COMPLETED, STATE_COMPLETED);
		notifyProgress(2);
	}
}
