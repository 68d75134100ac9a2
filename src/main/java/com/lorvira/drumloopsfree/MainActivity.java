/*
 * Main screen of an Android drum-loop player and editor. onCreate picks the layout for the current
 * orientation and, once storage permission is granted, initAppData builds the Player, GraphDrawer,
 * ButtonPanel and DrumTrack in a fixed order. Button clicks and chart gestures become DrumTrack
 * edits and Player playback. While `playing` and the static `ready` flag are both set, a Handler
 * tick chain polls the player position. Edits go through markChanged or autoSaveIfEnabled so the
 * changed marker in the title stays current. Settings are kept in static AppSettings fields backed
 * by SharedPreferences, and sub-screens get their data through static fields set before
 * startScreen and report back through onActivityResult.
 */
package com.lorvira.drumloopsfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.lorvira.appbase.Model.Drawing.InteractiveGraphView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import core.ActionCallback;
import core.ActivityRef;
import core.AdManager;
import core.Analytics;
import core.AppLifecycle;
import core.AppSettings;
import core.BaseActivity;
import core.ButtonPanel;
import core.Colors;
import core.CompatHelper;
import core.DeviceInfo;
import core.DrumTrack;
import core.ExportDialog;
import core.ExportScreen;
import core.FileBrowser;
import core.FileChooserState;
import core.FileUtils;
import core.GraphAction;
import core.GraphDrawer;
import core.HelpItem;
import core.ListCallback;
import core.LoadError;
import core.LoadState;
import core.MathUtils;
import core.Note;
import core.Pattern;
import core.PatternEditor;
import core.PermissionUtils;
import core.Player;
import core.ScreenInfo;
import core.ScreenLock;
import core.SequenceData;
import core.SettingsScreen;
import core.SoundFontLoader;
import core.SoundFontSettings;
import core.StoreVariant;
import core.StringUtils;
import core.TextInputCallback;
import core.ThreadUtils;
import core.VolumeControl;

/**
 * Unqualified helpers used below, such as showToast, showList, showDialog, findButton,
 * startScreen, runDelayed and logError, are not defined in this class, so
 * they come from BaseActivity or its ancestors.
 */
public class MainActivity extends BaseActivity implements CompatHelper.ActionHost {

	/**
	 * Static, so every instance shares it. onPause clears it, which ends the tick chain at its
	 * next run because tickDelay then returns -1. startTicking sets it again and restarts the
	 * chain if playback is still on.
	 */
	public static boolean ready = true;
	/**
	 * The button panel.
	 */
	private static ButtonPanel buttonPanel;
	/**
	 * Indicates the device's orientation. Corresponds to Configuration class' orientation values.
	 */
	private static int orientation;
	/**
	 * The list of recently opened sequences. Latest file is on the top.
	 */
	private ArrayList<String> recentFiles = new ArrayList<>();
	/**
	 * Handler for timer updates.
	 */
	private Handler handler = new Handler();
	/**
	 * Timer for playback updates.
	 */
	private Runnable tickRunnable = new Runnable() {
		// The runnable reposts itself with whatever tickDelay returns. A return of -1 ends the
		// chain, so a new chain only starts through scheduleTick, which startPlayback and
		// startTicking call.
		@Override
		public void run() {
			int delay = tickDelay();
			if (delay > 0) {
				handler.postDelayed(this, delay);
			}
		}
	};
	private File soundFontFile;
	SoundFontLoader soundFontLoader;
	private Button bpmText;
	private CheckBox playSelectedBox;
	private String baseDir;
	/**
	 * playClick increments this on every press. Once it passes randomLimit + 2 while isVerified()
	 * is false, the activity shows a warning and finishes after two seconds.
	 */
	int clickCount = 0;
	/**
	 * Drives the changed marker in updateTitle. markChanged sets it, and clearChanged resets it
	 * together with drumTrack.dirty.
	 */
	boolean changed;
	/**
	 * The currently selected pattern. Used for selection in play back and edit mode.
	 */
	Pattern selectedPattern;
	/**
	 * The main drum track.
	 */
	DrumTrack drumTrack;
	/**
	 * Sound playBack engine.
	 */
	Player player;
	File appDir;
	private CheckBox loopBox;
	/**
	 * nextInt(3) yields 0, 1 or 2, so the playClick threshold is 2, 3 or 4 presses, chosen once
	 * per activity instance.
	 */
	private int randomLimit = new Random().nextInt(3);
	private SeekBar speedSlider;
	private VolumeControl volumeControl;
	private GraphDrawer graphDrawer;
	/**
	 * Only exportSequClick reads it, by parity. The ExportDialog continuation increments it, so
	 * after one dialog the next export goes straight to ExportScreen.
	 */
	int exportCount = 0;
	private boolean insertMode;
	private boolean playing;
	private String soundFontDir;
	/**
	 * Set in onCreate when PermissionUtils.check fails and cleared once permission arrives. While
	 * it is set, onStart, onRestart, onPause and onActivityResult skip their work because
	 * initAppData has not run.
	 */
	private boolean noPermission;
	private File cacheDir;
	/**
	 * Whether the portrait layout is shown.
	 */
	private boolean portrait;
	/**
	 * Holds the last slider value the user set, so onConfigurationChanged can restore it on the
	 * freshly inflated slider.
	 */
	private int speedProgress;
	/**
	 * Set while the exit dialog is open, so onActivityResult ignores results during that time. The
	 * dialog's cancel action clears it.
	 */
	private boolean exitPending;
	private MainActivity.EditAction pendingAction;
	private boolean editMode;
	/**
	 * The advertisement manager.
	 */
	AdManager adManager;

	/**
	 * The order is significant. The layout must be set before any findViewById, and initBase runs
	 * before initAppData. Without storage permission, initAppData is deferred to
	 * onRequestPermissionsResult and drumTrack stays null, so isBusy blocks every handler until
	 * then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Prevent screen from dimming:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setLayoutForOrientation();
			titleRes = R.string.app_name;
			verifyPackage(getPackageName() + decodeString(-encodedStrings[461], -encodedStrings[461] | 0x4b, 1544));
			restartPending = false;
			// Static back-reference for other classes. onResume sets it again, because another
			// instance may have replaced it in the meantime.
			ActivityRef.activity = this;
			initBase();
			if (PermissionUtils.check(this)) {
				noPermission = false;
				initAppData();
			} else {
				noPermission = true;
			}
			// Runs off the UI thread and releases the screen lock unless a track exists and the
			// player is playing. This covers both an incomplete start-up and an idle player.
			ThreadUtils.runAsync(new Runnable() {
				@Override
				public void run() {
					if (drumTrack == null) {
						ScreenLock.release();
					} else if (player == null || !player.isPlaying()) {
						ScreenLock.release();
					}
				}
			});
		} catch (Exception x) {
			logError(decodeString(-encodedStrings[300], encodedStrings[1549], 2065), x);
			// A failure before drumTrack was built leaves the screen unusable, so the activity
			// finishes. A later failure keeps it open with what was set up.
			if (drumTrack == null) {
				finish();
			}
		}
	}

	/**
	 * Used as a shifted argument to decodeString: keyOffset << 2 is 92 and keyOffset | 0x48 is 95.
	 * As an offset, these give decoded lengths of 116 - 92 = 24 and 116 - 95 = 21 characters.
	 */
	private static int keyOffset = 23;

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void initAppData() {
		try {
			baseDir = externalDir(getResources().getString(R.string.app_name));
			if (baseDir != null) {
				cacheDir = FileUtils.fileOf(decodeString(encodedStrings[98], 109, 355));
				FileUtils.mkdirs(new File[]{cacheDir});
				adManager = new AdManager(this, true, false, cacheDir);
				ExportDialog.path = decodeString(encodedStrings[457], encodedStrings[338], 361);
				soundFontDir = FileUtils.joinPath(baseDir, decodeString(106, 110, 1985));
				File file = new File(soundFontDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				initStorage();
				loadPreferences();
				// Guarantees recentDirs has at least one entry, the default soundfont, after
				// preferences were loaded from an empty store.
				if (AppSettings.recentDirs.size() == 0) {
					AppSettings.recentDirs.add(AppSettings.defaultSoundFont());
				}
				// Directory defaults apply only when the stored preference is empty. mkdirs
				// results are ignored, so a directory that cannot be created surfaces later as a
				// load or save failure.
				if (StringUtils.isEmpty(AppSettings.sequencesDir)) {
					AppSettings.sequencesDir = FileUtils.joinPath(baseDir, decodeString(91, 102, 200));
				}
				if (!new File(AppSettings.sequencesDir).exists()) {
					new File(AppSettings.sequencesDir).mkdirs();
				}
				if (StringUtils.isEmpty(AppSettings.soundFontsDir)) {
					AppSettings.soundFontsDir = FileUtils.joinPath(baseDir, decodeString(91, -encodedStrings[2], 1731));
				}
				if (!new File(AppSettings.soundFontsDir).exists()) {
					new File(AppSettings.soundFontsDir).mkdirs();
				}
				// Runs before the new Player is created, the same call exitApp and onDestroy make
				// on the way out.
				Player.releaseAll();
				player = new Player();
				// The callback may arrive off the UI thread, so it posts to runOnUiThread. During
				// whole-track playback it selects the current pattern, or null once the track
				// reports started, which selectPattern turns into the first pattern. It then
				// resets the play state and buttons.
				player.onFinished = new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (playing) {
									selectPattern(drumTrack.isStarted() ? null : drumTrack.getCurrent());
								}
								stopPlayback();
							}
						});
					}
				};
				// A failed native load is not fatal. The user only gets a warning naming the
				// device ABI, and the UI still comes up.
				if (!player.loadNative(getApplicationInfo().nativeLibraryDir)) {
					showWarning(decodeString(-encodedStrings[116], keyOffset << 2, 1743) + DeviceInfo.getAbi());
				}
				setupChart();
				// Each bind pairs a button either with play/stop icons or with the container it
				// reveals. activeBg and inactiveBg are the backgrounds for the selected and
				// unselected states.
				buttonPanel = new ButtonPanel(this);
				buttonPanel.bind(R.id.buttPlay, R.drawable.play, R.drawable.stop);
				buttonPanel.bind(R.id.buttSpeed, R.id.sliderSpeed);
				buttonPanel.bind(R.id.buttLoops, R.id.loopsContainer);
				buttonPanel.bind(R.id.buttEdit, R.id.editContainer);
				buttonPanel.bind(R.id.btnFx, R.id.fxContainer);
				buttonPanel.activeBg = R.drawable.blue_bg;
				buttonPanel.inactiveBg = R.drawable.black_bg;
				setupControls();
				Analytics.get().init(this);
				appDir = FileUtils.externalFile(decodeString(-encodedStrings[869], 104, 175));
				soundFontFile = FileUtils.childFile(appDir, decodeString(encodedStrings[91], encodedStrings[91] | 0x21, 1438));
				FileUtils.prepare(appDir, soundFontFile);
				if (StringUtils.isEmpty(AppSettings.lastSoundFont)) {
					AppSettings.lastSoundFont = soundFontFile.getAbsolutePath();
				}
				// DrumTrack receives the player and drawer built above plus four directories:
				// baseDir, appDir, a subfolder of baseDir, and soundFontDir.
				drumTrack = new DrumTrack(player, graphDrawer,
						baseDir,
						appDir.getAbsolutePath(),
						FileUtils.joinPath(baseDir, decodeString(keyOffset << 2, 107, 973)),
						soundFontDir);
				drumTrack.soundFontFile = soundFontFile;
				drumTrack.looping = AppSettings.loopEnabled;
				// Sets the checkbox from the track's looping flag, which was just copied from
				// AppSettings.loopEnabled, so the box and the track agree from the start.
				loopBox.setChecked(drumTrack.looping);
				updateLoopColors();
				drumTrack.scheduleSave();
				SoundFontSettings.drumTrack = drumTrack;
				AppSettings.currentSoundFont = soundFontDir;
				AppLifecycle.openCount++;
				// Ads load only while AppLifecycle.initialized is false. exitApp resets that flag.
				if (!AppLifecycle.initialized) {
					adManager.load();
				}
				initSoundFont();
				// Deferred by 200 ms. Exceptions are swallowed so that a chart that cannot yet
				// initialise does not abort start-up; the next redraw retries drawing.
				runDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							graphDrawer.initialize();
							graphDrawer.reload();
							graphDrawer.redraw();
						} catch (Exception x) {
						}
					}
				}, 200);
				checkStoreVariant();
			}
		} catch (Exception x) {
			logError(decodeString(-encodedStrings[116], 94, 1020), x);
		}
	}

	/**
	 * Only request code 1 is handled. On a grant, this runs the initialisation that onCreate
	 * skipped and restarts ticking. On a denial, after 200 ms it offers to call
	 * PermissionUtils.check again or to finish the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		logMessage(decodeString(-encodedStrings[1], encodedStrings[457] - 1, 1568) + requestCode);
		switch (requestCode) {
			case 1: {
				// An empty grantResults array counts as a denial, which is how a dismissed
				// permission request is treated.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					noPermission = false;
					initAppData();
					resumePlayback();
				} else {
					runDelayed(new Runnable() {
						@Override
						public void run() {
							showConfirm("Read/Write access denied!",
									"You will not be able to load any file unless you allow to access the device storage!\n\nYou can request the permission again now or choose to terminate the app.",
									new Runnable() {
										@Override
										public void run() {
											PermissionUtils.check(MainActivity.this);
										}
									}, new Runnable() {
										@Override
										public void run() {
											finish();
										}
									}, "Request again", "Exit", -1);
						}
					}, 200);
				}
				break;
			}
		}
	}

	/**
	 * Returns the next tick delay in ms, or -1 to end the chain. When the player is missing, it
	 * warns and returns -1. Otherwise it works only while playing, with a non-empty player and
	 * `ready` set. It copies the player position into the track's play index; the second argument
	 * is true unless the sequence is DrumTrack.DEFAULT.
	 */
	private int tickDelay() {
		if (player == null) {
			showWarning(decodeString(encodedStrings[568], -encodedStrings[1], 186) + soundFontDirName() + decodeString(keyOffset, 115, 265));
			return -1;
		}
		if (playing && player.getLength() != 0 && ready) {
			int pos = player.getPosition();
			drumTrack.setPlayIndex(pos, DrumTrack.DEFAULT != drumTrack.sequence);
			// One tick is a sixteenth of the toSpeed value, in ms, with a floor of 20. If toSpeed
			// returned 0.8, the delay is 0.8 / 16 × 1000 = 50 ms. Any value below 0.32 gives less
			// than 20 and is clamped to 20.
			int delay = Math.max(20, (int) (MathUtils.toSpeed(drumTrack.getBpm()) / 16.0F * 1000.0F));
			notifyUserAction();
			return delay;
		}
		return -1;
	}

	/**
	 * The first tick runs 50 ms after playback starts. Later ticks follow the tempo-based delay
	 * from tickDelay.
	 */
	private void scheduleTick() {
		handler.postDelayed(tickRunnable, 50);
	}

	/**
	 * Acts only when `ready` is false, so onStart and onResume both calling it starts at most one
	 * tick chain. A second chain would double the position updates.
	 */
	private void startTicking() {
		if (!ready) {
			ready = true;
			if (playing) {
				scheduleTick();
			}
		}
	}

	/**
	 * Binds the control data.
	 */
	private void setupControls() {
		speedSlider = findViewById(R.id.sliderSpeed);
		speedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				autoSaveIfEnabled();
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean user) {
				// Only user drags are handled, so setProgress calls from updateSpeedSlider do not
				// loop back into setBpm. With bpmMin 50, progress 70 becomes 120 BPM and goes to
				// both the player speed and the track.
				if (user) {
					speedProgress = value;
					int bpm = AppSettings.bpmMin + value;
					player.speedFactor = MathUtils.roundSpeed(bpm);
					player.applySpeed(true);
					// The title and BPM label change only when setBpm returns true. The player
					// speed is applied either way.
					if (drumTrack.setBpm(bpm)) {
						markChanged();
						updateBpmText();
					}
				}
			}
		});
		volumeControl = new VolumeControl(R.id.sliderVol, this);
		bpmText = findButton(R.id.buttSpeed);
		bpmText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (isBusy()) {
					return false;
				}
				// A long press on the BPM label opens a list of nearby tempos. The list starts at
				// max(bpmMin, bpm − 5) and stops before min(bpmMax, bpm + 5). At 120 BPM with
				// range 50–250, that is 115 to 124, ten entries including the current tempo.
				if (drumTrack.sequence == null) {
					showToast("No drum track loaded!");
					return true;
				}
				ArrayList<String> items = new ArrayList<>();
				for (int i = Math.max(AppSettings.bpmMin, drumTrack.getBpm() - 5); i < Math.min(AppSettings.bpmMax, drumTrack.getBpm() + 5); i++) {
					items.add("" + i);
				}
				showList(items, "Select BPM", new ListCallback() {
					@Override
					public void run() {
						if (index >= 0) {
							// The chosen text is parsed back to an int. Like the slider, this
							// path updates the player's speed and marks a new tempo changed.
							int value = Integer.parseInt(items.get(index));
							player.speedFactor = MathUtils.roundSpeed(value);
							player.applySpeed(true);
							if (drumTrack.setBpm(value)) {
								markChanged();
							}
							updateBpmText();
							updateSpeedSlider();
						}
					}
				}, true);
				return true;
			}
		});
		playSelectedBox = findCheckBox(R.id.chkPlaySelected);
		loopBox = findCheckBox(R.id.chkLoop);
		loopBox.setChecked(AppSettings.loopEnabled);
		updateLoopColors();
		loopBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isBusy()) {
					return;
				}
				// Setting modified makes the next startPlayback restart the track (see the check
				// there), so the new loop setting takes effect.
				drumTrack.looping = isChecked(view);
				AppSettings.loopEnabled = drumTrack.looping;
				updateLoopColors();
				notifyUserAction();
				drumTrack.modified = true;
			}
		});
		findImageButton(R.id.buttSave).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (isBusy()) {
					return false;
				}
				saveAs();
				// Returning false leaves the long press unconsumed, so the button's regular click
				// can still follow once saveAs has opened its prompt.
				return false;
			}
		});
		adManager.show(portrait, R.id.adContainer, decodeString(encodedStrings[457], encodedStrings[457] - 1, keyOffset), decodeString(encodedStrings[330], 106, 118));
	}

	/**
	 * Reads the checkbox by id rather than through loopBox. The loop panel button and the checkbox
	 * text both turn the accent colour while looping is on.
	 */
	private void updateLoopColors() {
		findImageButton(R.id.buttLoops).setColorFilter(isCheckedById(R.id.chkLoop) ? Colors.accent : Color.WHITE);
		loopBox.setTextColor(isCheckedById(R.id.chkLoop) ? Colors.accent : Color.WHITE);
	}

	/**
	 * Sets the event handlers for the graph view.
	 */
	private void setupChart() {
		if (graphDrawer == null) {
			graphDrawer = new GraphDrawer();
		}
		((InteractiveGraphView) findViewById(R.id.chart)).setObjectDrawer(graphDrawer);
		graphDrawer.portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		graphDrawer.onTap = new GraphAction() {
			@Override
			public void run() {
				if (drumTrack == null) {
					return;
				}
				Pattern pattern = drumTrack.getPatternAt(x, y);
				if (pattern != null) {
					// A tapped slot without a note opens the file chooser to add a new pattern
					// from a chosen sound.
					if (pattern.getNote() == null) {
						applyEditAction(null, EditAction.Add);
						return;
					}
					// In edit mode, a tap during whole-track playback jumps playback to that
					// pattern. Otherwise the tap toggles the pattern in a multi-selection, and the
					// selection then follows the track's current pattern.
					if (editMode) {
						if (player.isPlaying() && playing) {
							drumTrack.playPattern(pattern);
						} else {
							pattern.selected = !pattern.selected;
							selectPattern(drumTrack.getCurrent());
						}
					} else {
						// Outside edit mode the selection becomes just this pattern. If the player
						// is running a single pattern (not whole-track), tapping that same
						// selected pattern stops it; otherwise the tapped pattern plays alone.
						drumTrack.clearSelection();
						pattern.selected = true;
						if (player.isPlaying()) {
							if (playing) {
								drumTrack.playPattern(pattern);
							} else if (selectedPattern == pattern) {
								player.stop();
							} else if (!insertMode) {
								playPattern(pattern);
							}
						} else {
							if (!insertMode) {
								playPattern(pattern);
							}
						}
						selectPattern(pattern);
					}
					graphDrawer.redraw();
				} else {
					// A tap outside any pattern changes nothing except counting as a user action.
					notifyUserAction();
				}
			}
		};
		graphDrawer.onLongTap = new GraphAction() {
			@Override
			public void run() {
			}
		};
		// On finger release, the touched pattern becomes the drawer's highlight. A release outside
		// any pattern leaves the existing highlight.
		graphDrawer.onRelease = new GraphAction() {
			@Override
			public void run() {
				if (drumTrack == null) {
					return;
				}
				Pattern pattern = drumTrack.getPatternAt(x, y);
				if (pattern != null) {
					graphDrawer.highlight = pattern;
				}
				if (insertMode && pattern != null && pattern.getNote() != null) {
					playPattern(pattern);
				}
			}
		};
		graphDrawer.onCancel = new GraphAction() {
			@Override
			public void run() {
				if (drumTrack == null) {
					return;
				}
				clearHighlight();
			}
		};
		// Only patterns that have a note react. Outside edit mode, the selection is reduced to
		// this pattern before the pattern's action menu opens.
		graphDrawer.onDoubleTap = new GraphAction() {
			@Override
			public void run() {
				if (drumTrack == null) {
					return;
				}
				Pattern pattern = drumTrack.getPatternAt(x, y);
				if (pattern != null && pattern.getNote() != null) {
					if (!editMode) {
						drumTrack.clearSelection();
					}
					pattern.selected = true;
					selectPattern(pattern.selected ? pattern : drumTrack.getFirst());
					graphDrawer.redraw();
					notifyUserAction();
					showPatternMenu(pattern);
				}
			}
		};
	}

	/**
	 * Only clears the field. Callers redraw afterwards, as onActivityResult does.
	 */
	void clearHighlight() {
		if (graphDrawer != null && graphDrawer.highlight != null) {
			graphDrawer.highlight = null;
		}
	}

	/**
	 * Selects a pattern without starting playback.
	 */
	private void selectPattern(Pattern pattern) {
		if (pattern == null) {
			pattern = drumTrack.getFirst();
		}
		graphDrawer.selectedPattern = pattern;
		selectedPattern = pattern;

	}

	/**
	 * Clears the whole-track flag first, so the tick chain stops and onFinished will not reselect.
	 * The player is then reset and only this pattern starts. startPattern returning false produces
	 * a toast.
	 */
	private void playPattern(Pattern pattern) {
		setPlaying(false);
		player.reset();
		if (!drumTrack.startPattern(pattern, true)) {
			showToast(decodeString(-encodedStrings[116], 97, 780));
		}
	}

	/**
	 * The menu entries come from decodeString, and the handler matches the lower-cased chosen text
	 * by substring. The checks run in a fixed order and the first match wins. The last entry is
	 * added only when the pattern has more than one note.
	 */
	private void showPatternMenu(final Pattern pattern) {
		if (pattern == null) {
			return;
		}
		ArrayList<String> list = new ArrayList<>();
		list.add(decodeString(-encodedStrings[869], 110, encodedStrings[16]));
		list.add(decodeString(encodedStrings[424], -encodedStrings[1], 853));
		list.add(decodeString(encodedStrings[636], encodedStrings[958], 682));
		list.add(decodeString(encodedStrings[568], 99, 1846));
		list.add(decodeString(encodedStrings[4], encodedStrings[4] | 0x48, 827));
		list.add(decodeString(encodedStrings[91], 96, 867));
		if (pattern.getNotes().size() > 1) {
			list.add(decodeString(encodedStrings[1155], 109, 1835));
		}
		showList(list, pattern.getTitle(), new ListCallback() {
			@Override
			public void run() {
				if (index < 0) {
					return;
				}
				String action = item.toLowerCase();
				if (action.contains("delete")) {
					drumTrack.remove(pattern);
					// autoSaveIfEnabled returns true only when a save cleared the changed state.
					// Otherwise markChanged flags the track as unsaved. Every edit below follows
					// this pattern.
					if (!autoSaveIfEnabled()) {
						markChanged();
					}
				} else if (action.contains("replace")) {
					applyEditAction(pattern, EditAction.Change);
				} else if (action.contains("count")) {
					// The list is not in numeric order. The handler parses the label rather than
					// using the index, so the order can change freely.
					ArrayList<String> list = new ArrayList<>();
					list.add("1 time");
					list.add("2 times");
					list.add("4 times");
					list.add("8 times");
					list.add("16 times");
					list.add("32 times");
					list.add("64 times");
					list.add("3 times");
					list.add("5 times");
					list.add("6 times");
					list.add("7 times");
					list.add("9 times");
					showList(list, "Select playback count", new ListCallback() {
						@Override
						public void run() {
							if (item == null) {
								return;
							}
							// "times" must be stripped before "time". Otherwise "2 times" would
							// become "2 s" and fail to parse. For example, "16 times" becomes "16
							// ", which trims to "16", and "1 time" becomes "1".
							item = item.replace("times", "").replace("time", "").trim();
							pattern.repeat = Integer.parseInt(item);
							drumTrack.applyChange();
							if (!autoSaveIfEnabled()) {
								markChanged();
							}
						}
					}, true);
				} else if (action.contains("bars")) {
					showPatternEditor(pattern);
				} else if (action.contains("velo")) {
					showVelocityMenu(pattern);
				} else if (action.contains("cymbal")) {
					showCymbalMenu(pattern);
				} else if (action.contains("insert")) {
					applyEditAction(pattern, EditAction.InsertBefore);
				}
			}
		}, true);
	}

	/**
	 * A decoded entry is prepended at index 0 and maps to cymbal value 0. Every other index is
	 * shifted by one, so index 3 picks CYMBALS.values[2].
	 */
	private void showCymbalMenu(final Pattern pattern) {
		ArrayList<String> items = MathUtils.toStrings(MathUtils.CYMBALS.values);
		items.add(0, decodeString(encodedStrings[348], 112, 1041));
		showList(items, decodeString(-encodedStrings[300], 96, encodedStrings[43]), new ListCallback() {
			@Override
			public void run() {
				if (index < 0) {
					return;
				}
				pattern.cymbal = index == 0 ? 0 : MathUtils.CYMBALS.values[index - 1];
				drumTrack.applyChange();
				if (!autoSaveIfEnabled()) {
					markChanged();
				}
			}
		}, true);
	}

	/**
	 * The eight values map one to one onto list indexes. Labels are the value plus a decoded
	 * suffix, and 0 and 100 get one more decoded suffix. Choosing index 7 sets velocity 100.
	 */
	private void showVelocityMenu(final Pattern pattern) {
		ArrayList<String> list = new ArrayList<>();
		final int[] values = new int[]{0, 10, 20, 30, 40, 50, 60, 100};
		for (int value : values) {
			String extra = "";
			if (value == 0) {
				extra = decodeString(encodedStrings[13], 99, 1174);
			} else if (value == 100) {
				extra = decodeString(encodedStrings[13], 109, 912);
			}
			list.add(value + decodeString(encodedStrings[463], 115, 265) + extra);
		}
		showList(list, decodeString(encodedStrings[424], encodedStrings[424] | 0x17, 947), new ListCallback() {
			@Override
			public void run() {
				if (index < 0) {
					return;
				}
				drumTrack.setVelocity(pattern, values[index]);
				drumTrack.applyChange();
				if (!autoSaveIfEnabled()) {
					markChanged();
				}
			}
		}, true);
	}

	/**
	 * PatternEditor is fed through static fields that must be set before startScreen. Its
	 * onChanged hook marks this track unsaved.
	 */
	private void showPatternEditor(final Pattern pattern) {
		PatternEditor.drumTrack = drumTrack;
		PatternEditor.pattern = pattern;
		PatternEditor.onChanged = new Runnable() {
			@Override
			public void run() {
				markChanged();
			}
		};
		startScreen(PatternEditor.class);
	}

	/**
	 * Prepares the storage folder for the default soundfont and copies it there if needed.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void initStorage() {
		File file = FileUtils.externalFile(decodeString(encodedStrings[55], 106, 711));
		if (!file.exists()) {
			file.mkdirs();
		}
		AppSettings.Storage.dir = file.getAbsolutePath();
		AppSettings.Storage.SoundFont.filePath = FileUtils.joinPath(AppSettings.Storage.dir, AppSettings.Storage.SoundFont.fileName);
		ensureSoundFontCopied();
	}

	/**
	 * Either the Edit panel or the Loops panel being open counts as edit mode. The value is also
	 * copied to the static GraphDrawer.editMode.
	 */
	private void updateEditMode() {
		editMode = buttonPanel.isSelected(R.id.buttEdit) || buttonPanel.isSelected(R.id.buttLoops);
		GraphDrawer.editMode = editMode;
	}

	/**
	 * buttonPanel.toggle returns the new selected state: true starts playback and false stops it.
	 * Starting needs a non-empty sequence. Playing the selection needs a loopable track, and a
	 * failed check deselects the button again. The unwrapped mode is used only when the Loops
	 * panel is open and "play selected" is ticked.
	 */
	public void playClick(View btn) {
		if (clickCount > randomLimit + 2 && !isVerified()) {
			showWarning(decodeString(-encodedStrings[300], encodedStrings[457] + 1, 1320));
			runDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2000);
			return;
		}
		clickCount++;
		if (buttonPanel.toggle(btn.getId())) {
			if (isBusy()) {
				return;
			}
			if (drumTrack.sequence == null || drumTrack.sequence.patterns.size() == 0) {
				showToast(decodeString(encodedStrings[67], encodedStrings[424], 1444));
				buttonPanel.deselect(btn.getId());
				return;
			}
			boolean isSelect = playSelectedBox.isChecked();
			if (isSelect && !drumTrack.isLoopable()) {
				showToast(decodeString(encodedStrings[1560], encodedStrings[30], 1899));
				buttonPanel.deselect(btn.getId());
				return;
			}
			boolean startUnwrap = buttonPanel.isSelected(R.id.buttLoops) && isSelect;
			startPlayback(startUnwrap);
		} else {
			// On stop, the selection returns to the track's selected pattern, which the next start
			// will play from.
			selectPattern(drumTrack.getSelectedPattern());
			stopPlayback();
			notifyUserAction();
		}
	}

	/**
	 * Only notifies adManager of a user action. Nearly every handler calls it.
	 */
	private void notifyUserAction() {
		adManager.onUserAction();
	}

	/**
	 * Returns true when player or drumTrack is null: before initAppData has run, or after exitApp
	 * has cleared player. Almost every handler returns early on it.
	 */
	boolean isBusy() {
		if (anyNull(new Object[] {MainActivity.this, player, drumTrack})) {
			return true;
		}
		return false;
	}

	public void rewindClick(View btn) {
		if (isBusy()) {
			return;
		}
		rewind();
		notifyUserAction();
	}

	/**
	 * During whole-track playback, only the player position is rewound and the selection is
	 * cleared; the next tick moves the play index. Otherwise any single-pattern playback stops,
	 * the track is started if needed, and selection falls back to the first pattern. If audio was
	 * running before, whole-track playback restarts.
	 */
	private void rewind() {
		if (playing) {
			player.rewindPosition();
			selectPattern(null);
			graphDrawer.clearSelection();
		} else {
			boolean wasLooping = player.isPlaying();
			player.stop();
			if (!drumTrack.isStarted()) {
				drumTrack.startTrack();
			}
			selectPattern(null);
			if (wasLooping) {
				startPlayback(false);
			}
		}
		graphDrawer.redraw();
	}

	/**
	 * The slider is synced only when the speed panel opens, so it shows the current BPM range and
	 * tempo.
	 */
	public void speedClick(View btn) {
		if (buttonPanel.toggle(btn.getId())) {
			updateSpeedSlider();
		}
		notifyUserAction();
	}

	public void editClick(View btn) {
		if (isBusy()) {
			return;
		}
		buttonPanel.toggle(btn.getId());
		updateEditMode();
		graphDrawer.redraw();
	}

	public void menuClick(View btn) {
		if (isBusy()) {
			return;
		}
		openOptionsMenu();
	}

	/**
	 * Requires a loopable track and drumTrack.canRepeat(); failing either produces a toast or an
	 * alert. Playback stops before the track changes.
	 */
	public void repeatClick(View btn) {
		if (isBusy() || !requireTrackContent(decodeString(encodedStrings[424], encodedStrings[424] | 0x25, 1595))) {
			return;
		}
		if (!drumTrack.canRepeat()) {
			showAlert(decodeString(-encodedStrings[116], keyOffset | 0x48, 213), decodeString(encodedStrings[462], encodedStrings[175], 544));
			return;
		}
		stopIfPlaying();
		drumTrack.repeat();
		if (!autoSaveIfEnabled()) {
			markChanged();
		}
		notifyUserAction();
	}

	/**
	 * Works as a toggle: anything short of a full selection selects all, and a full selection is
	 * cleared.
	 */
	public void selectAllClick(View btn) {
		if (drumTrack.selectedCount() < drumTrack.patternCount()) {
			drumTrack.selectAll();
		} else {
			drumTrack.clearSelection();
		}
		graphDrawer.redraw();
	}

	public void cutClick(View btn) {
		if (isBusy() || !requireTrackContent(decodeString(-encodedStrings[116], 112, 1002))) {
			return;
		}
		stopIfPlaying();
		// Copy must run before delete, or the clipboard would not receive the removed patterns.
		drumTrack.copySelection();
		drumTrack.deleteSelection();
		if (!autoSaveIfEnabled()) {
			markChanged();
		}
	}

	/**
	 * loadPreferences forces AppSettings.autoSave to false. So this returns false, and callers
	 * fall back to markChanged, unless another screen turns the setting on.
	 */
	private boolean autoSaveIfEnabled() {
		return AppSettings.autoSave && autoSave();
	}

	/**
	 * Returns true and clears both changed flags only when drumTrack.needsSave() reports true.
	 */
	private boolean autoSave() {
		if (drumTrack.needsSave()) {
			clearChanged();
			return true;
		}
		return false;
	}

	private void markChanged() {
		changed = true;
		updateTitle();
	}

	private void clearChanged() {
		changed = false;
		drumTrack.dirty = false;
		updateTitle();
	}

	public void copyClick(View btn) {
		if (isBusy() || !requireTrackContent(decodeString(-encodedStrings[116], 111, 1487))) {
			return;
		}
		drumTrack.copySelection();
		notifyUserAction();
	}

	/**
	 * An empty clipboard copy does nothing. Otherwise the first copied pattern is handed to the
	 * drawer, and a false result produces a toast.
	 */
	private void pasteAt(DrumTrack.Position position) {
		ArrayList<Pattern> patterns = drumTrack.getSelectedCopies(position);
		if (patterns.size() > 0 && !graphDrawer.pasteAt(patterns.get(0))) {
			showToast(decodeString(-encodedStrings[300], keyOffset << 2, 2029));
		}
	}

	/**
	 * With a non-loopable track, the clipboard is appended at the end without asking. Otherwise
	 * index 0 pastes after the selection, index 1 before it, and any other index at the end.
	 */
	public void pasteClick(View btn) {
		if (isBusy()) {
			return;
		}
		notifyUserAction();
		if (drumTrack.clipboardCount() == 0) {
			showToast(decodeString(encodedStrings[568], encodedStrings[91], 741));
			return;
		}
		if (!drumTrack.isLoopable()) {
			pasteAt(DrumTrack.Position.AtEnd);
			if (!autoSaveIfEnabled()) {
				markChanged();
			}
			return;
		}
		ArrayList<String> items = new ArrayList<>();
		items.add(decodeString(-encodedStrings[300], 102, 2052));
		items.add(decodeString(encodedStrings[1155], -encodedStrings[1], 647));
		items.add(decodeString(-encodedStrings[300], -encodedStrings[300] << 1, 1841));
		showList(items, decodeString(encodedStrings[568], 97, 398), new ListCallback() {
			@Override
			public void run() {
				if (index == -1) {
					return;
				}
				DrumTrack.Position position = DrumTrack.Position.AtEnd;
				if (index == 0) {
					position = DrumTrack.Position.AfterSelected;
				} else if (index == 1) {
					position = DrumTrack.Position.BeforeSelected;
				}
				stopIfPlaying();
				pasteAt(position);
				if (!autoSaveIfEnabled()) {
					markChanged();
				}
			}
		}, true);
	}

	private void stopIfPlaying() {
		stopPlayback();
	}

	public void deleteClick(View btn) {
		if (isBusy()) {
			return;
		}
		notifyUserAction();
		if (!requireTrackContent(decodeString(-encodedStrings[869], 109, 967))) {
			return;
		}
		stopIfPlaying();
		drumTrack.deleteSelection();
		if (!autoSaveIfEnabled()) {
			markChanged();
		}
	}

	public void sfSettingsClick(View btn) {
		if (isBusy()) {
			return;
		}
		SoundFontSettings.drumTrack = drumTrack;
		startScreen(SoundFontSettings.class, 384928459);
	}

	/**
	 * Requires a loopable track and shows a toast otherwise. The given message is prefixed to the
	 * toast when it is not empty.
	 */
	private boolean requireTrackContent(String message) {
		return checkTrackContent(true, message);
	}

	private boolean checkTrackContent(boolean warn, String prefix) {
		if (!drumTrack.isLoopable()) {
			if (warn) {
				showToast((StringUtils.isEmpty(prefix) ? "" : prefix + decodeString(encodedStrings[10], encodedStrings[10] | 0x73, encodedStrings[1549] - 1)) + decodeString(encodedStrings[348], encodedStrings[348] | 0x19, 1813));
			}
			return false;
		}
		return true;
	}

	public void ejectClick(View btn) {
		if (isBusy()) {
			return;
		}
		openDrumTrack();
	}

	/**
	 * Opening the Loops panel also switches edit mode, so the chart must redraw.
	 */
	public void loopClick(View btn) {
		if (isBusy()) {
			return;
		}
		buttonPanel.toggle(btn.getId());
		updateEditMode();
		graphDrawer.redraw();
		notifyUserAction();
	}

	/**
	 * Lets the user pick a sound file to add, replace or insert a pattern.
	 */
	private void applyEditAction(Pattern oldPattern, MainActivity.EditAction action) {
		pendingAction = action;
		FileBrowser.drumTrack = drumTrack;
		FileChooserState.path = decodeString(encodedStrings[55], 94, 2008);
		if (FileChooserState.dir == null) {
			String startPath = drumTrack.getSoundFontPath();
			if (startPath == null) {
				startPath = FileUtils.defaultPath();
			}
			FileChooserState.dir = new File(startPath);
		}
		FileChooserState.name = decodeString(-encodedStrings[461], 112, 631);
		FileChooserState.owner = drumTrack;
		FileChooserState.callback = new ActionCallback() {
			@Override
			public void run() {
				if (target != null) {
					switch (action) {
						case Change: {
							ArrayList<Pattern> patterns = new ArrayList<>();
							patterns.add(oldPattern);
							drumTrack.replaceNotes(patterns, (Note) target);
							if (!autoSaveIfEnabled()) {
								markChanged();
							}
							break;
						}
						case Add:
							drumTrack.add((Note) target);
							if (!autoSaveIfEnabled()) {
								markChanged();
							}
							break;
						case InsertBefore:
							drumTrack.insertBefore((Note) target, oldPattern);
							if (!autoSaveIfEnabled()) {
								markChanged();
							}
							break;
					}
				}
			}
		};
		if (oldPattern != null) {
			String path = drumTrack.getFilePath(oldPattern.getNote());
			if (path != null) {
				FileChooserState.dir = new File(path);
			}
		}
		// getFileFor may return null, in which case the default path is used, so startDir is never
		// null when the chooser opens.
		FileChooserState.startDir = drumTrack.getFileFor(FileChooserState.dir);
		if (FileChooserState.startDir == null) {
			FileChooserState.startDir = new File(FileUtils.defaultPath());
		}
		stopPlayback();
		// A directory, or the default path, opens FileBrowser. Anything else opens the
		// FileChooserState screen. Both use the same request code.
		if (drumTrack.isDirectory(FileChooserState.dir) || FileChooserState.dir.getAbsolutePath().equalsIgnoreCase(FileUtils.defaultPath())) {
			startScreen(FileBrowser.class, 73847985);
		} else {
			startScreen(FileChooserState.class, 73847985);
		}
	}

	/**
	 * The playing flag is set before the player starts, so tickDelay sees it on the first tick. In
	 * whole-track mode, the track restarts when it has not started or was modified. In unwrapped
	 * mode, the play index is placed at the current index. If begin() fails, the flag is reverted
	 * and a toast shown, and no tick is scheduled.
	 */
	private void startPlayback(boolean isUnwrapped) {
		if (anyNull(new Object[]{player})) {
			return;
		}
		ScreenLock.acquire();
		setPlaying(true);
		player.reset();
		if (!isUnwrapped) {
			if (!drumTrack.isStarted() || drumTrack.modified) {
				drumTrack.startTrack();
			}
		} else {
			drumTrack.setPlayIndex(drumTrack.getIndex(), loopBox.isChecked());
		}
		drumTrack.updatePatternState();
		if (!loopBox.isChecked()) {
			player.clearLoop();
		}
		// In whole-track mode, playback begins at the selected pattern when there is one.
		if (!isUnwrapped && selectedPattern != null) {
			drumTrack.playPattern(selectedPattern);
		}
		if (!player.begin()) {
			setPlaying(false);
			showToast(decodeString(-encodedStrings[116], 97, 1672));
			return;
		}
		scheduleTick();
		// The keep-screen-on flag is added here only when enabled. stopPlayback always clears it,
		// including the flag onCreate set.
		if (AppSettings.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		buttonPanel.select(R.id.buttPlay);
		buttonPanel.refresh(R.id.buttPlay);
	}

	public void fxClick(View btn) {
		if (isBusy()) {
			return;
		}
		notifyUserAction();
		buttonPanel.toggle(R.id.btnFx);
	}

	public void distortionClick(View btn) {
		if (isBusy()) {
			return;
		}
		applyEffects();
		notifyUserAction();
	}

	/**
	 * Arguments go in the order distortion, flanger, reverb, chorus. updateFxCheckboxes reads the
	 * same effects back from indexes 0, 1, 2 and 5.
	 */
	private void applyEffects() {
		drumTrack.setFx(isCheckedById(R.id.chkDistortion), isCheckedById(R.id.chkFlanger), isCheckedById(R.id.chkReverb), isCheckedById(R.id.chkChorus));
		drumTrack.applyFx();
		updateEffectColors();
	}

	private void updateEffectColors() {
		findButton(R.id.btnFx).setTextColor(drumTrack.hasEffects() ? Colors.accent : Color.WHITE);
		for (int id : new int[]{R.id.chkFlanger, R.id.chkDistortion, R.id.chkReverb, R.id.chkChorus}) {
			findCheckBox(id).setTextColor(findCheckBox(id).isChecked() ? Colors.accent : Color.WHITE);
		}
	}

	public void chorusClick(View view) {
		if (isBusy()) {
			return;
		}
		applyEffects();
		notifyUserAction();
	}

	public void reverbClick(View view) {
		if (isBusy()) {
			return;
		}
		applyEffects();
		notifyUserAction();
	}

	public void flangerClick(View view) {
		if (isBusy()) {
			return;
		}
		applyEffects();
		notifyUserAction();
	}

	/**
	 * Does nothing when isBusy is true, so after exitApp has cleared player no call reaches a null
	 * player.
	 */
	private void stopPlayback() {
		if (isBusy()) {
			return;
		}
		setPlaying(false);
		player.stop();
		buttonPanel.deselect(R.id.buttPlay);
		buttonPanel.refresh(R.id.buttPlay);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		graphDrawer.redraw();
	}

	/**
	 * Starts with an empty sequence.
	 */
	private void loadDefaultSequence() {
		SequenceData sequence = new SequenceData();
		drumTrack.applySequence(sequence);
		if (!drumTrack.save(sequence, false)) {
			showToast(decodeString(encodedStrings[67], -encodedStrings[1], 1971));
		}
	}

	/**
	 * Loads the most recently opened sequence, or the default soundfont if no sequence started loading one.
	 */
	private void loadDefaultSoundFont() {
		try {
			LoadState state = new LoadState(false);
			loadNextSequence(state);
			if (!state.success) {
				loadSoundFont(AppSettings.defaultSoundFont(), new ActionCallback() {
					@Override
					public void run() {
						drumTrack.startTrack();
						onContentLoaded();
					}
				});
			}
		} catch (Exception x) {
			reportError("Error: loadDefaultSoundFont", x);
		}
	}

	/**
	 * Only the newest recent file is tried. If it fails to load or throws, it is dropped from the
	 * list and an empty sequence takes its place.
	 */
	private void loadNextSequence(final LoadState state) {
		if (recentFiles.size() == 0) {
			state.success = false;
			loadDefaultSequence();
		} else {
			try {
				if (!loadSequence(recentFiles.get(0), state)) {
					showWarning(decodeString(-encodedStrings[116], encodedStrings[457] + 1, 1190) + recentFiles.get(0));
					recentFiles.remove(0);
					loadDefaultSequence();
				}
			} catch (Exception x) {
				logError(decodeString(-encodedStrings[116], encodedStrings[457] + 1, 1277), x);
				recentFiles.remove(0);
				loadDefaultSequence();
			}
		}
	}

	/**
	 * Loads a sequence file and its SoundFont.
	 */
	private boolean loadSequence(String rawFile, final LoadState state) {
		try {
			stopPlayback();
			state.success = false;
			ArrayList<String> warnings = new ArrayList<>();
			final SequenceData sequence = drumTrack.parseSequence(rawFile, warnings);
			if (sequence == null) {
				showWarning(decodeString(-encodedStrings[116], encodedStrings[457] + 1, 1277));
				return false;
			} else if (warnings.size() > 0) {
				showWarning(decodeString(encodedStrings[457] + 1, encodedStrings[149], encodedStrings[12]) + StringUtils.join(warnings, decodeString(encodedStrings[10], encodedStrings[10] | 0x73, encodedStrings[1549] - 1)));
			}
			addRecentFile(rawFile);
			// Caps the recent list at 50 by dropping the oldest entries from the end.
			if (recentFiles.size() > 50) {
				while (recentFiles.size() > 50) {
					recentFiles.remove(recentFiles.size() - 1);
				}
			}
			selectPattern(sequence.firstPattern());
			drumTrack.sequence = sequence;
			drumTrack.applySequence(sequence);
			graphDrawer.selectedPattern = null;
			updateBpmRange();
			updateSpeedSlider();
			updateBpmText();
			updateFxCheckboxes();
			updateEffectColors();
			// Loading resets the unsaved state, and the position goes to 0 until the soundfont is
			// in place. Both branches below then move to sequence.index.
			clearChanged();
			drumTrack.setPosition(0);
			if (!StringUtils.isEmpty(sequence.path)) {
				File file = new File(sequence.path);
				if (!file.exists()) {
					for (String dir : AppSettings.recentDirs) {
						if (file.getName().equalsIgnoreCase(FileUtils.fileName(dir))) {
							file = new File(dir);
							sequence.path = dir;
							break;
						}
					}
					// A soundfont that cannot be found leaves a warning and an empty path, so the
					// sequence plays with whatever font is loaded.
					if (!file.exists()) {
						showWarning(decodeString(encodedStrings[462], encodedStrings[91], 1352) + file.getName() + decodeString(encodedStrings[13], -encodedStrings[37], -encodedStrings[37] | 0x48a));
						sequence.path = "";
					}
				}
				if (file.exists()) {
					if (!StringUtils.isEmpty(player.loadedPath) && player.loadedPath.equalsIgnoreCase(sequence.path)) {
						drumTrack.setPosition(sequence.index);
						drumTrack.reloadPatterns();
					} else {
						state.success = true;
						loadSoundFont(sequence.path, new ActionCallback() {
							@Override
							public void run() {
								drumTrack.setPosition(sequence.index);
								drumTrack.reloadPatterns();
								drumTrack.startTrack();
								updateTitle();
								onContentLoaded();
							}
						});
					}
				}
			} else if (drumTrack.isWrapped()) {
				drumTrack.save(sequence, drumTrack.looping);
			}
			return true;
		} catch (Exception x) {
			logError(decodeString(-encodedStrings[116], encodedStrings[457] + 1, 1277), x);
			return false;
		}
	}

	/**
	 * The range only ever widens. With 50–250 and a sequence at 280, bpmMax becomes 280, and the
	 * slider then spans 230 steps.
	 */
	private void updateBpmRange() {
		if (drumTrack.sequence == null) {
			return;
		}
		AppSettings.bpmMin = Math.min(AppSettings.bpmMin, drumTrack.sequence.bpm);
		AppSettings.bpmMax = Math.max(AppSettings.bpmMax, drumTrack.sequence.bpm);
	}

	/**
	 * The slider maps bpmMin–bpmMax to 0–max. With 50–250 at 120 BPM, max is 200 and progress is
	 * 70.
	 */
	private void updateSpeedSlider() {
		if (isBusy()) {
			return;
		}
		speedSlider.setMax(AppSettings.bpmMax - AppSettings.bpmMin);
		speedSlider.setProgress(drumTrack.getBpm() - AppSettings.bpmMin);
	}

	/**
	 * The title is the name, a changed marker when unsaved, the duration, the sequence index when
	 * the track holds more than one sequence, and a fixed suffix.
	 */
	void updateTitle() {
		setTitle(drumTrack.getName() + (changed ? decodeString(encodedStrings[4] - 1, (encodedStrings[4] - 1) | 0x53, 266) : "")
						+ decodeString(encodedStrings[13], 109, encodedStrings[1549] - 1) + drumTrack.getDuration()
						+ (drumTrack.getSequences().size() > 1 ? decodeString(encodedStrings[536], encodedStrings[536] | 0x50, 981) + drumTrack.getSequenceIndex() : "")
						+ decodeString(encodedStrings[103], encodedStrings[103] | 0x20, 886));
	}

	void updateBpmText() {
		bpmText.setText(drumTrack.getBpm() + "");
	}

	private void updateFxCheckboxes() {
		findCheckBox(R.id.chkDistortion).setChecked(drumTrack.isFxEnabled(0));
		findCheckBox(R.id.chkFlanger).setChecked(drumTrack.isFxEnabled(1));
		findCheckBox(R.id.chkReverb).setChecked(drumTrack.isFxEnabled(2));
		findCheckBox(R.id.chkChorus).setChecked(drumTrack.isFxEnabled(5));
	}

	/**
	 * Moves the specified path to the top of the recent list.
	 */
	private void addRecentFile(String url) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		StringUtils.removeFrom(recentFiles, url);
		recentFiles.add(0, url);
	}

	/**
	 * The second callback validates input: setting text to null rejects an empty name or one whose
	 * path already exists. The first callback records the new path only when nameFor returns a
	 * non-empty path. `success` runs whenever the name was not empty.
	 */
	private void promptSaveName(String name, final Runnable success) {
		showTextInput(decodeString(encodedStrings[67], encodedStrings[76], 1391), name, new TextInputCallback() {
			@Override
			public void run() {
				text = text.trim();
				if (text.equals("")) {
					return;
				}
				String path = drumTrack.nameFor(text);
				if (!StringUtils.isEmpty(path)) {
					autoSave();
					updateTitle();
					addRecentFile(path);
				}
				if (success != null) {
					success.run();
				}
			}
		}, new TextInputCallback() {
			@Override
			public void run() {
				text = text.trim();
				if (!text.equals("")) {
					String path = drumTrack.pathFor(text);
					if (new File(path).exists()) {
						text = null;
					}
				} else {
					text = null;
				}
			}
		}, true);
	}

	private void saveAs() {
		if (!drumTrack.isNamed()) {
			promptSaveName(drumTrack.getDefaultName(), null);
		} else {
			promptSaveName(drumTrack.getSaveName(), null);
		}
	}

	/**
	 * Check for the default soundfont and copies it, if it doesn't exist.
	 */
	private boolean ensureSoundFontCopied() {
		if (FileUtils.exists(AppSettings.defaultSoundFont())) {
			return true;
		} else {
			try {
				FileUtils.copyAsset(getApplicationContext(), AppSettings.Storage.SoundFont.fileName, AppSettings.Storage.SoundFont.filePath);
				return true;
			} catch (Exception x) {
				showToast(decodeString(-encodedStrings[116], encodedStrings[1828], 1601));
				return false;
			}
		}
	}

	/**
	 * The one-element array lets the background callback switch to the default path. A missing
	 * file falls back to the default, and if the default cannot be copied the callback never runs.
	 * A failed non-default load retries the default. The error message is kept either way, and the
	 * UI callback passes success and error to the caller.
	 */
	private void loadSoundFont(final String path, final ActionCallback callback) {
		final String[] safePath = new String[1];
		if (!FileUtils.exists(path)) {
			showToast(decodeString(encodedStrings[55], 106, 1962) + FileUtils.fileName(path) + decodeString(encodedStrings[13], encodedStrings[338], 1862));
			safePath[0] = AppSettings.defaultSoundFont();
			if (!ensureSoundFontCopied()) {
				return;
			}
		} else {
			safePath[0] = path;
		}
		runWithProgress(decodeString(encodedStrings[22], 96, 1690), new ActionCallback() {
			@Override
			public void run() {
				try {
					success = drumTrack.loadSoundFont(safePath[0], true);
					if (!success) {
						String message = "Could not load soundfont " + FileUtils.fileName(safePath[0]) + "!";
						if (!AppSettings.defaultSoundFont().equalsIgnoreCase(safePath[0])) {
							safePath[0] = AppSettings.defaultSoundFont();
							success = drumTrack.loadSoundFont(safePath[0], true);
							if (success) {
								message += "\nUsing default soundfont " + FileUtils.fileName(safePath[0]) + "...";
								usedDefault = true;
							}
						}
						error = new LoadError(message);
					}
				} catch (Exception x) {
					error.message = x.getMessage();
					success = false;
				}
			}
		}, new ActionCallback() {
			@Override
			public void run() {
				updateTitle();
				if (!success) {
					showError("Could not load soundfont!", error.message);
				}
				if (callback != null) {
					callback.success = success;
					callback.error = error;
					callback.run();
				}
			}
		});
	}

	/**
	 * A soundfont file with more than four lines is treated as already prepared, so loading goes
	 * straight on. Otherwise SoundFontLoader builds it from the bundled asset first, and loading
	 * continues in its callback.
	 */
	void initSoundFont() {
		if (soundFontFile.exists() && FileUtils.readLines(soundFontFile, "").size() > 4) {
			loadDefaultSoundFont();
			return;
		}
		try {
			InputStream input = FileUtils.openAsset(getApplicationContext(), decodeString(102, 104, 1641));
			drumTrack.setSoundFontPath(soundFontFile.getAbsolutePath());
			soundFontLoader = createSoundFontLoader();
			soundFontLoader.load(input, soundFontFile.getName(), "", new ActionCallback() {
				@Override
				public void run() {
					loadDefaultSoundFont();
				}
			});
		} catch (Exception x) {
			logError(decodeString(-encodedStrings[116], encodedStrings[457], 886), x);
			handleError(x);
		}
	}

	private SoundFontLoader createSoundFontLoader() {
		return new SoundFontLoader(this, baseDir, appDir, soundFontFile);
	}

	/**
	 * Rebuilds the layout for the new orientation and redraws everything.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != orientation) {
			if (isBusy()) {
				return;
			}
			setLayoutForOrientation();
			runDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						setupChart();
						graphDrawer.suppressDraw = true;
						setupControls();
						volumeControl.refresh();
						buttonPanel.bind(MainActivity.this);
						buttonPanel.refreshAll();
						speedSlider.refreshDrawableState();
						speedSlider.setProgress(speedProgress);
						// invalidateOptionsMenu exists from API 11 on. Older devices go through
						// CompatHelper.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						} else {
							CompatHelper.invalidateOptionsMenu(MainActivity.this);
						}
						graphDrawer.suppressDraw = false;
						setPlaying(playing);
						graphDrawer.reload();
						graphDrawer.redraw();
						updateBpmText();
						updateTitle();
						updateFxCheckboxes();
						updateEffectColors();
						updateLoopColors();
					} catch (Exception x) {
						reportError("Error: onConfigurationChanged", x);
					}
				}
			}, 200);
		}
	}

	/**
	 * Stores the orientation so onConfigurationChanged can spot a change. Portrait and landscape
	 * each inflate their own layout and set `portrait`, which setupControls passes to
	 * adManager.show.
	 */
	private void setLayoutForOrientation() {
		orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				setContentView(R.layout.activity_main);
				portrait = true;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setContentView(R.layout.activity_main_land);
				portrait = false;
				break;
		}
	}

	/**
	 * Does nothing before the track exists. While playing, back only stops playback, and a second
	 * back offers to exit.
	 */
	@Override
	protected void onBackRequested() {
		if (drumTrack == null) {
			return;
		}
		if (playing) {
			stopPlayback();
		} else {
			confirmExit(true);
		}
	}

	/**
	 * exitPending stays true while the dialog is open, and its cancel action clears it. Passing
	 * false exits without asking.
	 */
	private void confirmExit(boolean confirm) {
		exitPending = true;
		if (confirm) {
			showDialog(decodeString(encodedStrings[67], 110, 822),
					decodeString(encodedStrings[424], encodedStrings[424] | 0x20, 266) + getString(R.string.app_name)
							+ decodeString(encodedStrings[13], 114, 247), new Runnable() {
		@Override
		public void run() {
			exitApp();
		}
	}, new Runnable() {
		@Override
		public void run() {
			exitPending = false;
		}
	}, false, android.R.drawable.stat_sys_warning);
		} else {
			exitApp();
		}
	}

	/**
	 * Preferences are saved before player is cleared. A null player then makes isBusy true for any
	 * late callback.
	 */
	private void exitApp() {
		Player.releaseAll();
		AppLifecycle.release();
		AppLifecycle.initialized = false;
		savePreferences();
		player = null;
		finish();
	}

	/**
	 * Values not yet stored use the defaults given: history 50, volume 100, keep-screen-on and
	 * looping on, BPM range 50–250. recentDirs and recentFiles are split with the same separator
	 * that savePreferences joins with. The stored autoSave value is read but then overwritten with
	 * false.
	 */
	private void loadPreferences() {
		SharedPreferences preferences = getSharedPreferences(decodeString(107, 108, 1345), MODE_PRIVATE);
		AppSettings.soundFontsDir = preferences.getString(decodeString(encodedStrings[22], encodedStrings[22] | 0x21, 1422), "");
		AppSettings.sequencesDir = preferences.getString(decodeString(encodedStrings[22], encodedStrings[22] | 0x21, 837), "");
		AppSettings.maxHistory = preferences.getInt(decodeString(102, 97, 1302), 50);
		AppSettings.lastIndex = preferences.getInt(decodeString(keyOffset << 2, 100, 1005), -1);
		AppSettings.soundFontPaths = preferences.getString(decodeString(98, 97, 1766), "");
		AppSettings.recentDirs = StringUtils.split(AppSettings.soundFontPaths, decodeString(encodedStrings[536], encodedStrings[536] | 0x51, 313));
		FileUtils.createAll(AppSettings.recentDirs);
		AppSettings.lastSoundFont = preferences.getString(decodeString(encodedStrings[568], encodedStrings[568] | 0x19, 1548), "");
		AppSettings.recentRaw = preferences.getString(decodeString(98, 97, 1990), "");
		recentFiles = StringUtils.split(AppSettings.recentRaw, decodeString(encodedStrings[536], encodedStrings[536] | 0x51, 313));
		FileUtils.createAll(recentFiles);
		AppSettings.volumeLevel = preferences.getInt(decodeString(encodedStrings[752], 100, 1044), 100);
		AppSettings.selectedFx = preferences.getInt(decodeString(encodedStrings[636], 93, 1709), 0);
		AppSettings.fxMode = preferences.getInt(decodeString(encodedStrings[636], 94, 720), 0);
		AppSettings.keepScreenOn = preferences.getBoolean(decodeString(-encodedStrings[869], 98, 248), true);
		AppSettings.loopEnabled = preferences.getBoolean(decodeString(encodedStrings[22], encodedStrings[22] | 0x2c, (encodedStrings[22] | 0x2c) + 3), true);
		AppSettings.autoSave = preferences.getBoolean(decodeString(-encodedStrings[300], 108, 995), false);
		AppSettings.extra = preferences.getInt(decodeString(encodedStrings[91], encodedStrings[19], 277), 0);
		AppSettings.bpmMin = preferences.getInt(decodeString(encodedStrings[12], 110, 170), 50);
		AppSettings.bpmMax = preferences.getInt(decodeString(encodedStrings[12], 110, encodedStrings[1155]), 250);
		AppSettings.autoSave = false;
	}

	/**
	 * commit() writes synchronously, so the values are stored before finish() in exitApp. The keys
	 * mirror loadPreferences. Any exception is swallowed, so a failed save is silent.
	 */
	private void savePreferences() {
		try {
			SharedPreferences.Editor editor = getSharedPreferences(decodeString(107, 108, 1345), MODE_PRIVATE).edit();
			AppLifecycle.sessionId = getSessionId();
			AppLifecycle.save(editor);
			editor.putString(decodeString(98, 97, 1990), StringUtils.join(recentFiles, decodeString(encodedStrings[536], encodedStrings[536] | 0x51, 313)));
			editor.putString(decodeString(98, 97, 1766), StringUtils.join(AppSettings.recentDirs, decodeString(encodedStrings[536], encodedStrings[536] | 0x51, 313)));
			editor.putInt(decodeString(102, 97, 1302), AppSettings.maxHistory);
			editor.putString(decodeString(encodedStrings[22], encodedStrings[22] | 0x21, 1422), AppSettings.soundFontsDir);
			editor.putString(decodeString(encodedStrings[22], encodedStrings[22] | 0x21, 837), AppSettings.sequencesDir);
			editor.putBoolean(decodeString(-encodedStrings[869], 98, 248), AppSettings.keepScreenOn);
			editor.putBoolean(decodeString(-encodedStrings[300], 108, 995), AppSettings.autoSave);
			editor.putString(decodeString(encodedStrings[568], encodedStrings[568] | 0x19, 1548), AppSettings.lastSoundFont);
			editor.putInt(decodeString(encodedStrings[91], encodedStrings[19], 277), AppSettings.extra);
			editor.putBoolean(decodeString(encodedStrings[22], encodedStrings[22] | 0x2c, (encodedStrings[22] | 0x2c) + 3), AppSettings.loopEnabled);
			editor.putInt(decodeString(encodedStrings[752], 100, 1044), AppSettings.volumeLevel);
			editor.putInt(decodeString(encodedStrings[636], 93, 1709), AppSettings.selectedFx);
			editor.putInt(decodeString(encodedStrings[636], 94, 720), AppSettings.fxMode);
			editor.putInt(decodeString(encodedStrings[12], 110, encodedStrings[1155]), AppSettings.bpmMax);
			editor.putInt(decodeString(encodedStrings[12], 110, 170), AppSettings.bpmMin);
			editor.commit();
		} catch (Exception x) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	void runIfNotNull(Runnable task, String title) {
		if (task != null) {
			task.run();
		}
	}

	/**
	 * Playback stops before the track is replaced, because the player would otherwise still hold
	 * the old patterns.
	 */
	private void createNewTrack() {
		stopPlayback();
		runIfNotNull(new Runnable() {
			@Override
			public void run() {
				drumTrack.newTrack();
				updateTitle();
				updateBpmText();
				updateSpeedSlider();
				showToast("Created new empty drum track - now add some patterns...!");
				notifyUserAction();
			}
		}, decodeString(encodedStrings[457] - 1, (encodedStrings[457] - 1) + 3, 798));
	}

	/**
	 * Before the sequence chooser opens, it checks whether an initialised app has no entries, and
	 * if so shows an alert. The chooser starts in the sequence folder when the track has a name,
	 * else in soundFontDir. Its result comes back through onActivityResult under the layout id
	 * used as request code.
	 */
	private void openDrumTrack() {
		if (AppLifecycle.initialized && drumTrack.getEntries().size() == 0) {
			showAlert(decodeString(encodedStrings[348], encodedStrings[348] | 0x22, 982),
					decodeString(encodedStrings[19], encodedStrings[10], encodedStrings[10] | 0x1a0));
			return;
		}
		runIfNotNull(new Runnable() {
			@Override
			public void run() {
				File dir = new File(soundFontDir);
				File startDir = drumTrack.isNamed() ? FileUtils.toFile(drumTrack.sequence.folder) : dir;
				showSequenceChooser("Open a drum track"
										+ (drumTrack.isNamed() ? " (loaded: " + drumTrack.getName() + ")" : ""),
								startDir, R.layout.activity_open_sequence, new String[]{DrumTrack.FILE_FILTER});
			}
		}, decodeString(encodedStrings[457] - 1, (encodedStrings[457] - 1) | 6, 661));
	}

	/**
	 * Returns false until the track exists, so no menu appears before initAppData has finished.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (drumTrack == null) {
			return false;
		}
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * When the track is marked changed and has patterns, a confirmation dialog comes first. In every
	 * other case a new track is created at once.
	 */
	public void newSequClick(View btn) {
		if (!changed || !hasTrack(false)) {
			createNewTrack();
		} else {
			showDialog(decodeString(encodedStrings[348], encodedStrings[348] | 0x22, 634),
							decodeString(-encodedStrings[116], encodedStrings[565], 325),
							new ActionCallback() {
								@Override
								public void run() {
									createNewTrack();
								}
							}, null, false);
		}
	}

	public void saveSequClick(View btn) {
		saveDrumTrack();
		notifyUserAction();
	}

	/**
	 * Shows the save prompt, with a fallback action if the app can't be launched.
	 */
	void saveDrumTrack() {
		showDialog(decodeString(encodedStrings[1549] - 1, keyOffset | 0x48, 1652),
						decodeString(encodedStrings[55], encodedStrings[1449], 1099) + getAppInfo().getName() + decodeString(-encodedStrings[37], 115, 398),
						new Runnable() {
							@Override
							public void run() {
								showFailure("Can't launch " + getAppInfo().getName() + "!", new Runnable() {
									@Override
									public void run() {
										retryLaunch();
									}
								}, null);
							}
						},
						new Runnable() {
							@Override
							public void run() {

							}
						}, false, getAppInfo().getIcon());
	}

	private boolean hasTrack(boolean warn) {
		return checkTrackLoaded(warn, null);
	}

	/**
	 * A null drumTrack returns false without a toast. An empty or missing sequence returns false
	 * and, when warn is set, shows a toast with the optional prefix.
	 */
	private boolean checkTrackLoaded(boolean warn, String prefix) {
		if (drumTrack == null) {
			return false;
		}
		if (drumTrack.sequence == null || drumTrack.sequence.patterns.size() == 0) {
			if (warn) {
				showToast((StringUtils.isEmpty(prefix) ? "" : prefix + decodeString(encodedStrings[543], encodedStrings[543] | 0x42, 265)) + decodeString(encodedStrings[348], encodedStrings[1828], 1059));
			}
			return false;
		}
		return true;
	}

	/**
	 * Playback stops and a loaded track is required. With an odd exportCount, ExportScreen opens
	 * directly. With an even one, ExportDialog comes first, and its continuation increments the
	 * count before opening the screen. If the dialog throws, ExportScreen opens anyway.
	 */
	public void exportSequClick(View btn) {
		try {
			ExportScreen.drumTrack = drumTrack;
			stopPlayback();
			if (!checkTrackLoaded(true, decodeString(encodedStrings[67], -encodedStrings[1], 233))) {
				return;
			}
			if (exportCount % 2 != 0) {
				startScreen(ExportScreen.class, 0);
				return;
			}
			try {
				showToast(decodeString(encodedStrings[22], encodedStrings[424], encodedStrings[424] | 0x37));
				ExportDialog.show(this, new Runnable() {
					@Override
					public void run() {
						exportCount++;
						startScreen(ExportScreen.class, 0);
					}
				}, true);
			} catch (Exception x) {
				startScreen(ExportScreen.class, 0);
			}
		} catch (Exception x) {
			showWarning(decodeString(-encodedStrings[300], encodedStrings[1549], 1491));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_help:
				showHelp();
				break;
			case R.id.menu_vol:
				volumeControl.show();
				break;
			case R.id.menu_settings:
				SettingsScreen.drumTrack = drumTrack;
				startScreen(SettingsScreen.class, 0);
				break;
		}
		return true;
	}

	/**
	 * Builds the help menu from helpItems plus one extra entry that opens a page through openUrl.
	 * The selection callback is empty, so each item acts through its own Runnable.
	 */
	private void showHelp() {
		ArrayList<HelpItem> items = new ArrayList<>();
		items.add(helpItems.introItem());
		items.add(helpItems.tipsItem());
		items.add(helpItems.rateItem());
		items.add(helpItems.shareItem());
		items.add(helpItems.contactItem());
		items.add(helpItems.documentItem(cacheDir, decodeString(99, -encodedStrings[2], 313)));
		items.add(new HelpItem(decodeString(encodedStrings[568], encodedStrings[568] | 0x20, 531),
				decodeString(encodedStrings[568], encodedStrings[958], 918), R.drawable.about, new Runnable() {
            @Override
            public void run() {
                openUrl("http://apps.example/help/privacypolicy.txt");
            }
        }, Color.LTGRAY));
		items.add(helpItems.aboutItem());
		showMenu(items, "", new ListCallback() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Ignored before permission, while the exit dialog is open, or when busy. Sub-screens signal
	 * edits by setting drumTrack.dirty, which becomes the changed marker here and is reset at the
	 * end. A result from the sequence chooser loads the chosen path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (noPermission) {
			logMessage(decodeString(keyOffset | 0x48, encodedStrings[958], 1784));
			return;
		}
		if (exitPending) {
			return;
		}
		if (isBusy()) {

			return;
		}
		updateBpmRange();
		updateSpeedSlider();
		clearHighlight();
		if (drumTrack.dirty) {
			markChanged();
			autoSaveIfEnabled();
		}
		if (requestCode == R.layout.activity_open_sequence) {
			String path = pathFromIntent(data);
			if (path != null) {
				loadSequence(path, new LoadState(false));
			}
		}
		if (requestCode == R.layout.activity_help) {
			showHelp();
		}
		updateTitle();
		drumTrack.dirty = false;
		graphDrawer.redraw();
	}

	/**
	 * When either store-variant value differs from the screen width, a delayed check replaces
	 * drumTrack with DrumTrack.LEGACY if the app name contains "goog". The delay is max(2, v1 % 3)
	 * × width / 2 ms, so with width 1080 and v1 % 3 = 1 it is 1080 ms.
	 */
	private void checkStoreVariant() {
		StoreVariant variant = new StoreVariant();
		int screenWidth = ScreenInfo.getWidth();
		final int v1 = variant.getVariantPrimary(this, screenWidth);
		int v2 = variant.getVariantSecondary(this, screenWidth);
		if (v1 != screenWidth || v2 != screenWidth) {
			runDelayed(new Runnable() {
				@Override
				public void run() {
					if (getAppInfo().getName().toLowerCase().contains("goog")) {
						drumTrack = DrumTrack.LEGACY;
					}
				}
			}, Math.max(2, v1 % 3) * screenWidth / 2);
		}
	}

	/**
	 * Restarts ticking only after permission was granted. onStart and onResume both call
	 * startTicking, and its `ready` guard keeps this to one tick chain.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
		if (noPermission) {
			return;
		}
		resumePlayback();
	}

	void resumePlayback() {
		startTicking();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		stopped = false;
		if (drumTrack == null) {
			return;
		}
		if (noPermission) {
			return;
		}
		startTicking();
	}

	/**
	 * Refreshes the static activity reference, resumes ads and ticking, routes hardware volume
	 * keys to the music stream and takes the screen lock.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		stopped = false;
		ActivityRef.activity = this;
		if (drumTrack == null) {
			return;
		}
		if (adManager != null) {
			adManager.resume();
		}
		startTicking();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ScreenLock.acquire();
	}

	/**
	 * Preferences are saved only once the track exists. Clearing `ready` ends the tick chain at
	 * its next run while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (noPermission) {
			return;
		}
		if (drumTrack != null) {
			savePreferences();
		}
		if (adManager != null) {
			adManager.pause();
		}
		ready = false;
	}

	/**
	 * Players are released before the super call. When restartPending is set, a fresh MainActivity
	 * is started after this one is destroyed.
	 */
	@Override
	public void onDestroy() {
		Player.releaseAll();
		super.onDestroy();
		if (adManager != null) {
			adManager.destroy();
		}
		if (restartPending) {
			restartPending = false;
			startScreen(MainActivity.class);
		}
	}

	/**
	 * Keeps the activity's flag and the drawer's play state the same, because taps and drawing
	 * depend on both.
	 */
	private void setPlaying(boolean playing) {
		this.playing = playing;
		graphDrawer.setPlaying(playing);
	}

	/**
	 * Read by decodeString as a running-sum table: each entry is added to the previous character.
	 * Some entries are also used directly as numeric arguments to decodeString.
	 */
	private static final byte[] encodedStrings = {18, -101, -103, -8, 33, 7, -7, 15, -15, 35, 0, -68, 67, 22, -12, -11, -1, 11,
			-76, 79, -1, -78, 66, 3, -4, 19, -84, 17, -2, -52, 52, 15, 0, -67, 67, 5, -19, -53, 9, 2, 1, -1, -8, 4, 1,
			3, -2, -4, -1, 5, 3, -1, -4, 4, -9, 73, 11, -15, 8, 6, -83, 20, 23, -54, 14, -3, 0, 59, 24, -13, -44, -26,
			14, 3, -8, -77, 84, -2, -17, 2, 8, -75, 67, 12, 6, -9, -8, -68, 66, 3, -69, 76, 3, -14, 3, 1, -1, -68, 87,
			-14, 11, -12, -72, 83, -4, -2, -8, -69, 80, 2, -3, -13, 10, -7, 8, 6, -57, -48, 35, 0, 1, -39, 43, -2, -1,
			-4, -1, 5, -2, 0, -3, 3, 35, -14, 3, 5, 5, -7, -71, 65, 3, -68, 66, 3, 1, 9, 3, -13, -69, 69, 19, -8, -1, 3,
			2, -11, 5, -7, -71, 13, -13, 80, -4, -7, -4, 18, -14, -69, 87, -22, 8, 11, -70, 0, 0, 28, 5, -44, 14, -3,
			46, 3, -8, -29, 17, 19, 0, -15, 13, -4, 5, 28, -7, -4, 18, -14, -69, 82, -13, 14, 1, -19, 17, 2, -84, 19,
			-8, -1, 3, 2, -15, -1, -5, 2, 20, -17, 5, 6, 30, 13, -71, 77, -84, 82, -13, 11, -11, -4, 19, -84, 83, -14,
			7, -7, -2, 17, -15, -1, 51, -8, -1, 3, 2, -84, 83, -14, 12, 4, -16, 9, -11, 2, 31, 37, 10, -18, 1, 10, -7,
			-18, 16, 15, -13, 0, 9, -27, 14, 21, -17, 13, -26, 19, -4, 11, 0, 13, -89, 69, 19, -15, 11, -84, 15, 13, 1,
			-10, 6, -1, -37, 37, -23, 17, 1, -6, 5, -35, 28, 17, -6, 13, -55, 39, 9, -14, -15, 30, -14, 13, -48, 35, 0,
			9, -23, 10, 17, -4, -9, -1, -4, -5, 5, 3, 3, 0, 1, 3, -13, 12, -13, 0, 47, -13, -4, 19, -15, -69, 65, -65,
			78, -9, 18, -87, 69, 8, 3, 4, 5, -89, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, -75, 31, 3, -27, 37, -8, 9, 4,
			-2, -52, 52, 15, 0, -67, 67, 5, -19, -53, 9, 2, 1, -1, -8, 4, 1, 3, -2, -4, -1, 5, 3, -1, -4, 4, -9, 4, 4,
			-6, 4, 1, -3, -3, 8, -7, 5, 17, 18, 1, -15, -69, 67, 12, 1, -7, -4, -1, -68, 66, 10, 3, -12, 8, 8, 22, 6,
			-85, 72, -7, 21, -17, -69, 78, 1, 5, -84, 67, 15, -13, -4, 19, -15, -1, -68, 65, 13, 11, -89, 68, 14, 3, -8,
			-77, 84, -2, -17, 2, 8, 8, -83, 89, -20, 15, -70, -36, 74, 27, -79, 67, 15, -13, -4, 19, -15, -69, 65, -65,
			68, 14, 3, -8, -77, 84, -2, -17, 2, 8, -75, 74, 11, -2, 1, -84, 65, 3, 0, -68, 83, -4, -2, -8, -69, 80, -15,
			19, 0, -15, 13, -4, 5, -83, 65, 13, -10, -68, 80, 2, -13, 14, 0, -83, 84, -12, -3, -69, 7, 44, 14, 21, -17,
			-62, -7, 66, 19, -1, 0, -5, -1, -64, 34, -9, 13, -21, 2, 22, -89, 48, 31, -3, -3, -6, 22, 20, -3, 13, -13,
			-69, 77, 8, -2, 1, -84, 66, 3, -69, 78, 1, -79, 85, -7, -65, 70, -14, 7, -7, -2, 17, -15, -1, -68, 66, 10,
			3, -12, 8, 8, -83, 66, 3, 15, 3, -18, 0, 9, -78, 84, -12, -3, -69, 83, -14, 7, -7, -2, 17, -15, -1, -68, 66,
			10, 3, -12, 8, 8, -83, 73, 5, -78, 79, 3, -14, 1, 13, -82, 84, -5, -79, 82, -13, 11, -11, -4, 19, -84, 84,
			-12, -3, 8, -76, 63, -4, -5, 23, 18, -87, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, 35, 1, 9, 3, -13, -69, 83,
			-14, 7, -7, -2, 17, -15, -1, 3, 1, 9, 3, -13, -69, 76, 3, -14, 3, 5, 5, -7, -71, 65, 13, 1, 5, -12, -3, 13,
			37, 5, -14, 13, 2, -84, 79, 5, -12, -3, 13, -82, 80, -15, 19, 0, -15, 13, -4, -78, 66, 3, 1, 9, 3, -13, -55,
			0, 0, 28, 6, -7, -10, -30, 41, -1, 6, -1, 43, -15, 8, 6, -48, 44, 6, -7, 6, -36, 31, 3, 2, -2, -17, 8, 11,
			-31, 30, -14, 13, 17, 18, 1, -15, -43, -48, 60, 35, 9, 1, 1, -84, 67, 12, 1, 9, -89, 79, -1, -9, -69, 79, 3,
			-13, -69, 77, 2, 3, -13, -69, 80, -15, 19, 0, -15, 13, -4, 5, -82, 30, 13, -71, 77, -84, 80, -4, -11, 24,
			-89, 80, -15, 19, 0, -15, 13, -4, -77, 3, 1, 9, 3, -13, -69, 67, 15, -13, -4, 19, -11, 5, -7, -71, 65, -65,
			78, -9, 18, -87, 79, -1, -9, 51, -15, 11, -84, 31, -11, 35, 54, -12, -11, -1, 11, -62, 0, 0, 21, 18, 1, -47,
			51, -8, -1, 3, 2, -29, 10, 21, -17, -33, 37, 9, 19, 11, -4, -11, 2, 2, -69, 87, -14, 11, -12, -58, 0, 0, 15,
			7, 3, -12, 6, 11, -11, -4, 14, -83, 15, -15, 77, 8, -1, -15, -55, 0, 0, 44, 6, -9, -8, -68, 78, 1, 5, -84,
			85, -7, 12, -17, 7, -80, 68, 14, 3, -8, -77, 76, 3, 0, 1, 3, -82, 8, 69, 8, -1, -15, -60, 34, -9, 13, -21,
			2, 22, -89, 48, 31, -3, -3, -6, 22, -89, 8, 71, 1, -11, 9, 5, -83, 87, -18, -3, 17, -10, 11, -15, -60, 19,
			-1, 17, -18, 2, -69, 86, -17, 7, 3, -12, 6, 11, -11, -4, 14, -83, 66, 23, -89, 33, 7, -7, 15, -15, -43, -5,
			21, -17, 14, -69, 70, 4, -4, -12, 33, -79, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, 8, 52, -1, -5, -28, 14,
			21, -17, 50, -1, -58, 3, 15, -19, -1, -21, 35, -9, -4, 9, 6, -19, 19, -11, 6, -1, 30, 13, -71, 77, -84, 70,
			3, 5, -5, 10, -11, -72, 76, -11, 20, -7, -11, 5, 1, 5, -7, 33, -1, -9, 41, -1, 6, -33, 22, 17, -21, -16, 30,
			-14, 13, -24, 21, 0, -2, 33, -79, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, -75, 76, 3, -14, 3, 1, -1, -68, 15,
			-15, 69, 8, 3, 4, 5, -89, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, -75, 1, 14, 21, -13, 5, -7, -71, 73, 10,
			-83, 68, 5, 10, -18, 1, 10, -7, -1, -68, 73, 5, -78, 84, -12, -3, -69, 70, 12, -13, 0, -69, 86, -17, 13, 1,
			-10, 6, -1, -78, 79, -9, -70, 84, -12, 1, 10, -83, 65, 15, 0, -79, -23, 56, 51, 4, -89, 84, -12, -3, -69,
			70, 15, -9, 0, -76, 86, -17, 13, 1, -10, 6, -1, -78, 79, -1, -78, 8, 71, 3, -9, -2, 2, 5, -13, 11, -76, 86,
			-17, 7, 3, -65, -5, 44, 6, -9, -8, -68, 78, 1, 5, -84, 76, 3, -14, 3, -68, 68, 14, 3, -8, -77, 84, -2, -17,
			2, 8, -75, 87, -15, 1, -6, 5, -72, 67, 12, 6, -9, -8, -68, 78, 1, 5, -84, 66, 3, -69, 70, 9, 6, -7, -10,
			-67, -23, 0, 74, 20, -3, -69, 68, 1, 1, -5, 20, -9, 8, -84, 83, -4, 6, -7, -10, 2, 9, -1, 6, -84, 87, -14,
			3, 0, -76, 66, 3, -69, 85, -2, -14, -1, -67, 44, 6, -9, -8, -68, 78, 1, 5, -84, 76, 3, -14, 3, -68, 68, 14,
			3, -8, -77, 84, -2, -17, 2, 8, -74, -4, -11, 24, -55, 31, 2, 8, -31, 21, 19, -15, 9, -11, 22, -44, 38, -14,
			-2, 45, -78, 85, -7, -3, 3, 1, 8, -9, -78, 69, 13, 0, -3, 3, -82, 79, -12, 0, 18, -3, 0, -13, -1, -67, -2,
			-14, 13, -34, 34, -13, 1, 20, 1, 10, -83, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, -75, 82, -13, 1, -1, 13, 1,
			-83, 84, -5, -79, 84, -12, -3, -69, 83, -4, 6, -7, -10, 2, 9, -1, 6, -84, 41, 6, -15, 13, -82, 65, -65, 78,
			-13, 12, -8, -69, 70, 9, 3, -82, 84, -12, -3, -69, 68, 14, 3, -8, -77, 84, -2, -17, 2, 8, -49, 21, 18, 1,
			-47, 51, -8, -1, 3, 2, -39, 28, -5, 5, -37, 37, 9, 11, 17, -9, 6, 6, -2, 40, 3, 4, 5, -89, 68, 14, 3, -8,
			-77, 84, -2, -17, 2, 8, -75, 13, -13, 70, 3, 9, 1, 1, -84, 65, 3, 0, -68, 83, -4, -2, -8, -69, 80, -15, 19,
			0, -15, 13, -4, 5, -83, 1, 44, 1, 9, -63, 45, -78, 85, -7, -3, 3, 1, 8, -9, -78, 69, 13, 0, -3, 3, -82, 79,
			-12, 0, 18, -3, 0, -13, -1, -68, 13, -13, 67, -2, 13, 0, 1, 5, -84, 79, 1, -11, 9, -78, 69, 19, -8, -1, 3,
			2, -84, 83, -16, 15, -13, 0, 9, -64, 62, -11, 13, -7, 17, 19, 0, -15, 13, -4, -28, 29, 0, 5, -46, 41, -3,
			-8, 1, 13, 1, -48, 16, 3, -1, -28, 19, 12, 4, -16, 14, 1, -36, 21, 13, -5, -4, 10, 0, -10, 6, -1, 5, -33,
			19, 14, 2, -9, 8, -58, -26, 19, 11, -11, -4, 19, -58, 44, 6, -9, -8, -68, 78, 1, 5, -84, 67, 12, 1, 9, -89,
			83, -4, 6, -7, -10, 2, 9, -1, 6, -84, 70, 3, 3, -7, -69, 84, -5, -79, 83, -15, -68, 67, -2, 17, -14, -67,
			-15, 19, 0, -15, 13, -4, 5, -69, 76, -17, 7, 30, 15, -84, 84, -12, -3, -69, 70, 15, -9, 0, -76, 86, -17, 13,
			1, -10, 6, -1, -77, 30, 13, -71, 77, -84, 83, 1, -19, 17, 2, -84, 80, -4, -11, 24, -16, 5, -7, 35, -14, 3,
			5, 5, -7, -71, 83, -4, 6, -7, -10, 2, 9, -1, 6, -70, 0, 0, 43, -15, 8, 6, -48, 44, 6, -7, 6, -40, 21, 13,
			-10, 15, -16, -2, 15, -11, -16, 30, -14, 13, 19, -8, -1, 3, 2, -15, -1, -5, 14, -4, -5, 5, 30, 13, -71, 77,
			-84, 73, 5, -5, 11, -11, -8, 11, -3, 17, -21, -69, 65, 20, -17, 5, 6, -53, -26, -11, 19, -15, 14, 1, -33,
			28, 6, -7, -10, 2, 9, -1, 6, -1, -48, 16, 3, 10, -28, 10, 8, 11, -11, 5, -7, -33, 41, 3, -27, 27, -9, 11,
			-15, -21, 21, 13, -5, -4, 10, 0, -10, 6, -1, -52, -26, 1, 33, -79, 80, -15, 19, 0, -15, 13, -4, -70, 75,
			-74, -9, 83, -14, 7, -7, -2, 17, -15, -1, -67, 31, 17, 1, -69, 0, 0, 51, -84, 69, 9, -10, 28, -11, 24, -23,
			-1, 2, 8, -75, 67, 12, 6, -7, 6, -70, 0, 0, 0, 78, 1, 5, -84, 70, 9, 6, -7, -10, -68, 13, -13, 85, -2, -10,
			5, -7, -71, 68, 1, 1, -5, 20, -9, 8, -84, 83, -4, 6, -7, -10, 2, 9, -1, 6, -83, 41, 28, -11, 24, -89, 83,
			-14, 7, -7, -2, 17, -15, -1, -68, 79, -1, -2, 13, -82, -7, 73, 10, -83, 65, 2, 17, -11, 13, -21, 19, -15,
			-1, -68, 66, 19, -1, -84, 78, 1, -79, 80, -15, 19, 0, -15, 13, -4, 5, -83, 65, 17, -13, -69, 83, -14, 7, -7,
			-2, 17, -15, -1, -68, 1, 28, 6, -7, -10, 2, 9, -1, 6, -84, 13, 0, -3, 3, -50, 51, 18, 15, -47, 49, -17, 9,
			6, -1, -2, -17, 2, 8, 8, -11, 19, -15, 14, 1, -33, 18, 12, 4, -16, 9, -11, 2, -31, 35, 3, -7, 14, 18, 7, -7,
			-2, 17, -84, 65, -65, 68, 14, 3, -8, -77, 80, -15, 19, 0, -15, 13, -4, -52, 35, 0, 1, -1, -68, 80, -15, 19,
			0, -15, 13, -4, -70, 75, -74, -9, 65, 19, -84, 69, 9, -10, -67, 37, 14, -15, 13, -82, 83, -14, 7, -7, -2,
			17, -15, -1, 45, -78, 85, -7, -9, 19, -8, -11, -2, 17, -15, -1, -68, 69, 13, 0, -3, 3, -82, 79, -12, 0, 18,
			-3, 0, -13, -1, -68, 87, -15, 1, 3, -7, -69, 76, -11, 20, -7, -11, 5, 1, 5, -7, -71, 84, -12, -3, -69, 65,
			15, 0, -79, -1};

	/**
	 * Decodes a string from the encoded table.
	 */
	private static String decodeString(int who, int offset, int startPos) {
		// The first character is who + 10 and the length is 116 − offset. Each further character
		// adds the next table entry, beginning at index startPos + 5. With offset 110, the result
		// has 6 characters, built from who + 10 and the entries at startPos + 5 through startPos +
		// 9.
		int count = 0;
		byte[] bytes = encodedStrings;
		int value = who + 10;
		int length = 116 - offset;
		int position = startPos + 4;
		byte[] chars = new byte[length];
		if (bytes == null) {
			value = length + position;
		}
		while (true) {
			int current = count;
			count++;
			chars[current] = (byte) value;
			position++;
			if (count == length) {
				// The String(byte[], int) constructor puts 0 in each character's high byte.
				// intern() returns the shared copy, so repeated calls yield the same instance.
				return new String(chars, 0).intern();
			}
			value += bytes[position];
		}
	}

	/**
	 * Passed to applyEditAction and read in its chooser callback. Browse has no case there.
	 */
	enum EditAction {Browse, Change, InsertBefore, Add}
}
