/*
 * Robolectric tests, using native graphics, for the settings screen: the timed wallpaper alarm and
 * its quiet hours, the one-tap switch shortcut, rotation through favourite colours, the cache-size
 * dialog and the home-screen widget's buttons. Several tests share fixtures. saveTwo writes a red
 * and a blue JPEG into StorageUtils.wallpaperX2Dir, and the "path" key of the "screen_type"
 * preferences records which file was set last. The results are read back from pixel (5, 5) of the
 * system wallpaper. atHour sets the local hour by replacing the default time zone; restoreZone
 * puts the captured zone back after every test, and freshStorage clears files before each one.
 */
package com.pridelin.wallpaper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridelin.wallpaper.provider.ColorProvider;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wtwallpaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.pridelin.wallpaper.ColorsTest.assertColor;
import static com.pridelin.wallpaper.ColorsTest.wallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: settings, the timed wallpaper change, the one-tap switch and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Opaque ARGB colours for the two saved pictures; their red channels differ (255 and 0), and
	 * that is what the alternation checks compare.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;
	/**
	 * Captured when the test instance is created, before atHour can change it, so that restoreZone
	 * can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void freshStorage() {
		// Clears saved files from earlier tests so that each test sees only the pictures it
		// writes.
		AppRun.clearStorage();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void timerSchedulesAtTheChosenIntervalFiresToAnotherSavedFileAndCancels() throws Exception {
		MainActivity main = AppRun.startMain();
		Activity settings = openSettings(main);
		settings.findViewById(R.id.linearLayout_auto_wallpaper_changer).performClick();
		Activity timing = AppRun.follow(settings);
		assertTrue(timing instanceof TimingChangeWallpaperSettingActivity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) timing.getSystemService(Activity.ALARM_SERVICE));

		timing.findViewById(R.id.checkbox_layout).performClick();
		// Turning the timer on schedules the default interval of 15 minutes, which is 900000 ms.
		assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

		// The interval row's dialog: 1 hour (third entry) reschedules the one alarm.
		timing.findViewById(R.id.linearLayout_set_time_interval).performClick();
		AppRun.idle(300);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fre_list);
		// Position 2 is the third entry, "1 hour"; the row id passed is also 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		AppRun.idle(300);
		// Still one alarm, so the new interval replaced the old alarm instead of adding a second
		// one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(timing.getString(R.string.change_interval_tips, "1 hour"),
				((TextView) timing.findViewById(R.id.textView_timing_interval_tips)).getText().toString());

		// Firing at noon sets the saved file that was not set last.
		File[] saved = saveTwo(StorageUtils.wallpaperX2Dir);
		// Records the red file as the last one set, so the alarm must choose the blue one.
		main.getSharedPreferences("screen_type", 0).edit().putString("path", saved[0].getPath()).commit();
		// Noon is outside the 02:00 to 07:59 quiet window, so firing the alarm actually changes
		// the wallpaper.
		atHour(12);
		alarms.fireAlarm(alarm);
		AppRun.idle(300);
		assertColor(BLUE, wallpaper().getPixel(5, 5));
		assertEquals(saved[1].getPath(), main.getSharedPreferences("screen_type", 0).getString("path", null));

		// A second click turns the timer off, which must remove the alarm.
		timing.findViewById(R.id.checkbox_layout).performClick();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void switchFromTheShortcutAlternatesBetweenTwoSavedAndNeedsTwo() throws Exception {
		MainActivity main = AppRun.startMain();
		Activity settings = openSettings(main);
		settings.findViewById(R.id.linearLayout_a_key_to_change_the_wallpaper).performClick();
		assertEquals(main.getString(R.string.setting_add_shortcut_successful_toast), ShadowToast.getTextOfLatestToast());
		Intent shortcut = null;
		// Scans every broadcast sent; the last install-shortcut broadcast supplies the intent that
		// the launcher would start.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			}
		}
		assertNotNull(shortcut);

		File[] saved = saveTwo(StorageUtils.wallpaperX2Dir);
		// The -1 placeholders are overwritten with the wallpaper pixel read after each tap.
		int[] expected = {-1, -1, -1};
		for (int tap = 0; tap < 3; tap++) {
			runSwitch(shortcut);
			expected[tap] = wallpaper().getPixel(5, 5);
			String path = main.getSharedPreferences("screen_type", 0).getString("path", null);
			// Whichever file the preferences record as last set, the pixel must have that file's
			// colour.
			assertColor(path.equals(saved[0].getPath()) ? RED : BLUE, expected[tap]);
		}
		// Consecutive taps differ in red, so the wallpaper alternates, for example red, blue, red.
		assertTrue(Color.red(expected[0]) != Color.red(expected[1]));
		assertTrue(Color.red(expected[1]) != Color.red(expected[2]));

		// With one saved file it says so and keeps the wallpaper.
		saved[0].delete();
		runSwitch(shortcut);
		assertEquals(main.getString(R.string.wallpaper_save_not_enough), ShadowToast.getTextOfLatestToast());
		// Compared with the pixel after the third tap, so an unchanged wallpaper passes.
		assertColor(expected[2], wallpaper().getPixel(5, 5));
	}

	@Test
	public void timerIsQuietFrom0200To0759() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		saveTwo(StorageUtils.wallpaperX2Dir);
		atHour(2);
		// The receiver is called directly, without an alarm. At 2 o'clock, inside the quiet
		// window, no bitmap may be set; at 8 o'clock one must be.
		new TimingChangeWallpaperReceiver().onReceive(app, new Intent(app, TimingChangeWallpaperReceiver.class));
		assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		atHour(8);
		new TimingChangeWallpaperReceiver().onReceive(app, new Intent(app, TimingChangeWallpaperReceiver.class));
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void timerAndSwitchRotateTheFavouriteColoursWhenScreenTypeIs3() {
		Application app = RuntimeEnvironment.getApplication();
		// Three favourite colours, none of them flagged as the current wallpaper yet.
		String[] hexes = {"#FF0000", "#00FF00", "#0000FF"};
		for (String hex : hexes) {
			ContentValues row = new ContentValues();
			row.put("color_type", "rgb");
			row.put("hex", hex);
			row.put("favorite", 1);
			row.put("set_wallpaper", 0);
			app.getContentResolver().insert(ColorProvider.CONTENT_URI, row);
		}
		// Screen type 3 makes both the timer and the switch rotate favourite colours instead of
		// saved files.
		app.getSharedPreferences("screen_type", 0).edit().putInt("screen_type", 3).commit();

		// With no favourite set as the wallpaper the switch changes nothing, but still ends.
		assertTrue(Robolectric.buildActivity(WallpaperSwitchActivity.class).setup().get().isFinishing());
		assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		// From the first, each change sets the favourite after the current one, then wraps to the first.
		ContentValues flag = new ContentValues();
		flag.put("set_wallpaper", 1);
		// Flags red as the current wallpaper, which is the start of the rotation.
		app.getContentResolver().update(ColorProvider.CONTENT_URI, flag, "hex == ?", new String[] {"#FF0000"});
		atHour(12);
		// Expected order, starting from red: green, then blue, then back to red.
		String[] next = {"#00FF00", "#0000FF", "#FF0000"};
		for (int i = 0; i < next.length; i++) {
			// The middle step uses the switch activity and the others use the receiver, so both
			// paths must advance the same rotation.
			if (i == 1) {
				assertTrue(Robolectric.buildActivity(WallpaperSwitchActivity.class).setup().get().isFinishing());
			} else {
				new TimingChangeWallpaperReceiver().onReceive(app, new Intent(app, TimingChangeWallpaperReceiver.class));
			}
			assertColor(Color.parseColor(next[i]), wallpaper().getPixel(5, 5));
			// Exactly one row is flagged after each step, so the flag moves instead of piling up.
			assertEquals("[" + next[i] + "]", ColorsTest.hexes(app, "set_wallpaper == 1"));
		}
	}

	@Test
	public void cacheDialogChangesTheStoredLimitAndTheLabel() {
		MainActivity main = AppRun.startMain();
		Activity settings = openSettings(main);
		assertEquals(main.getString(R.string.setting_cache100), text(settings, R.id.cache_size_text));
		settings.findViewById(R.id.linearLayout_cache_manager).performClick();
		AppRun.idle(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no stored choice the dialog checks the 100 that the label shows, and Cancel keeps it.
		assertTrue(((RadioButton) dialog.findViewById(R.id.rt_100)).isChecked());
		dialog.findViewById(R.id.cache_cancel_button).performClick();
		AppRun.idle(300);
		// 100 MiB is 104857600 bytes; Cancel must leave the image cache at that size.
		assertEquals(100 * 1024 * 1024, (int) (Integer) ReflectionHelpers.getField(main.getImageCache().getCache(), "maxBytes"));
		settings.findViewById(R.id.linearLayout_cache_manager).performClick();
		AppRun.idle(300);
		dialog.findViewById(R.id.cache_200).performClick();
		AppRun.idle(300);
		// Choosing 200 stores list position 3 in the "cache_manager" preferences.
		assertEquals(3, main.getSharedPreferences("cache_manager", 0).getInt("cache_size_position", -1));
		assertEquals(main.getString(R.string.setting_cache200), text(settings, R.id.cache_size_text));
		// MainActivity hears the broadcast and resizes its image cache.
		assertEquals(200 * 1024 * 1024, (int) (Integer) ReflectionHelpers.getField(main.getImageCache().getCache(), "maxBytes"));
	}

	@Test
	public void widgetViewsCarryTheirIntents() {
		Application app = RuntimeEnvironment.getApplication();
		AppRun.device();
		// A gallery app the chooser can open.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.gallery3d", "com.android.gallery3d.Main"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.gallery3d", "com.android.gallery3d.Main"),
				new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Creates a widget from WidgetProvider with widget_layout and gets its inflated view, so
		// clicks run the pending intents.
		View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));

		widget.findViewById(R.id.layout_wallpaper).performClick();
		// Each click queues one started intent, and getNextStartedActivity takes them in order, so
		// every assertion reads the intent from the click just before it.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());

		widget.findViewById(R.id.layout_change_wallpaper).performClick();
		assertEquals(WallpaperSwitchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		widget.findViewById(R.id.layout_camera).performClick();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());

		widget.findViewById(R.id.layout_gallery).performClick();
		// Waits before reading the started intent for the gallery button.
		AppRun.idle(300);
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertNotNull(gallery);
		assertEquals("com.android.gallery3d", gallery.getComponent().getPackageName());
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the drawer and its setting entry, and returns the settings screen. */
	static Activity openSettings(MainActivity main) {
		AppRun.openDrawer(main);
		main.findViewById(R.id.drawer_setting).performClick();
		// The settings screen is taken from the activity that the drawer entry starts.
		Activity settings = AppRun.follow(main);
		assertTrue(settings instanceof SettingActivity);
		return settings;
	}

	/** Launches the switch as the launcher does and lets its listing thread finish. */
	static void runSwitch(Intent intent) {
		// setup runs the activity through create, start and resume with the shortcut's intent; the
		// settle lets its listing thread finish before any checks.
		Robolectric.buildActivity(WallpaperSwitchActivity.class, intent).setup();
		AppRun.settle(1200);
	}

	/** Saves a red and a blue picture in the folder, as saved wallpapers. */
	static File[] saveTwo(String folder) throws Exception {
		File dir = new File(folder);
		// The folder may be missing after freshStorage, so it is created first.
		dir.mkdirs();
		return new File[] {picture(new File(dir, "a.jpg"), RED), picture(new File(dir, "b.jpg"), BLUE)};
	}

	static File picture(File file, int color) throws Exception {
		// A solid 64 by 32 picture, so the sampled pixel (5, 5) carries the fill colour.
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** Makes the device's local time (the real clock) read the given hour, through the time zone. */
	static void atHour(int hour) {
		// The offset is the wanted hour minus the current UTC hour, brought into -11 to 12 hours.
		// Example: UTC 20 and hour 12 gives -8 mod 24 = 16, and since 16 > 12 it becomes -8, so
		// UTC-8 reads 12. With UTC 3 and hour 8 the offset is +5.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = ((hour - utc) % 24 + 24) % 24;
		if (offset > 12) {
			offset -= 24;
		}
		TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
		// Confirms that the new default zone makes the clock read the requested hour.
		assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
