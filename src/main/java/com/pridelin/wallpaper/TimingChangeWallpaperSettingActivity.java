/*
 * Settings screen that turns periodic wallpaper changing on or off and picks its interval. The
 * checkbox state and the chosen interval's index are kept in the "setting" preferences, and that
 * index selects both the label from R.array.time_intervals and the period from intervalMillis.
 * Enabling the feature or choosing an interval schedules a repeating inexact alarm that broadcasts
 * to TimingChangeWallpaperReceiver. Disabling it cancels the alarm through an equal PendingIntent.
 * The interval list is shown in a custom dialog that is built once and shown again on later taps.
 */
package com.pridelin.wallpaper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wtwallpaper.R;

/**
 * Provides the feature which sets wallpaper with a time interval
 */
public class TimingChangeWallpaperSettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Context context;

    private RelativeLayout checkboxLayout;
    private LinearLayout intervalLayout;
    private CheckBox timingCheckBox;
    private TextView tipsText;

    /**
     * Opened in restoreState and used by the listeners, so restoreState has to run before any
     * listener can fire.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public final String prefsName = "setting";
    private final String stateKey = "timing_change_wallpaper_state";
    private final String intervalKey = "timing_change_wallpaper_interval";
    AlertDialog intervalDialog;
    /**
     * Indexed by the stored interval position, in the same order as R.array.time_intervals. Index
     * 0 is 15 × 60 × 1000 = 900,000 ms and index 6 is 86,400,000 ms (24 hours). The int arithmetic
     * does not overflow because the largest product stays below Integer.MAX_VALUE.
     */
    private final long[] intervalMillis = new long[]{
            15 * 60 * 1000,
            1000 * 60 * 30,
            1000 * 60 * 60,
            1000 * 60 * 60 * 2,
            1000 * 60 * 60 * 6,
            1000 * 60 * 60 * 12,
            1000 * 60 * 60 * 24
    };

    private String[] intervalNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timing_change_wallpaper_setting_activity);

        context = this;
        // Views are bound before restoreState writes to them. restoreState runs before
        // bindListeners, so setting the checkbox from preferences does not fire onCheckedChanged
        // and rewrite the preference.
        bindViews();
        restoreState();
        bindListeners();
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (DeviceUtil.needsSoftwareLayer()) {
            toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.auto_wallpaper_changer);
        MenuIconHelper.loadIcon(this, (ImageView) findViewById(R.id.toolbar_back), R.raw.ic_back_topbar_16px, 16, 16);
        //返回箭头添加点击
        findViewById(R.id.toolbar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar));
        // The action bar title is emptied so only the custom toolbar_title text shows.
        getSupportActionBar().setTitle("");

    }

    /**
     * Bind views with member variable
     */
    private void bindViews() {
        checkboxLayout = (RelativeLayout) findViewById(R.id.checkbox_layout);
        timingCheckBox = (CheckBox) findViewById(R.id.checkBox_timing_change_wallpaper);
        intervalLayout = (LinearLayout) findViewById(R.id.linearLayout_set_time_interval);
        tipsText = (TextView) findViewById(R.id.textView_timing_interval_tips);
    }

    /**
     * Restore the related the state could be restored, including {@link CheckBox} and {@link TextView}
     */
    private void restoreState() {
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        boolean enable = prefs.getBoolean(stateKey, false);
        timingCheckBox.setChecked(enable);
        // The interval row is enabled only while changing is on.
        intervalLayout.setEnabled(enable);
        // When enabled, the alarm is scheduled again each time the screen opens. The equal
        // PendingIntent replaces the existing alarm, so its first delay restarts from now.
        if (enable) {
            scheduleAlarm();
        }

        intervalNames = getResources().getStringArray(R.array.time_intervals);
        // A missing index reads as 0, the first interval.
        String lastInterval = intervalNames[prefs.getInt(intervalKey, 0)];
        tipsText.setText(getString(R.string.change_interval_tips, lastInterval));
    }

    /**
     * Register {@link android.view.View.OnClickListener} to view
     */
    private void bindListeners() {
        intervalLayout.setOnClickListener(this);
        checkboxLayout.setOnClickListener(this);
        timingCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout_set_time_interval:
                showIntervalDialog();
                break;
            case R.id.checkbox_layout:
                // toggle() fires onCheckedChanged, which saves the state and schedules or cancels
                // the alarm.
                timingCheckBox.toggle();
                break;
            // The dialog's footer button shares this listener. intervalDialog is set here because
            // that button only exists after showIntervalDialog has built the dialog.
            case R.id.footer:
                intervalDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home button, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the wallpaper change interval options {@link AlertDialog} in a {@link ListView}
     */
    void showIntervalDialog() {
        // The dialog and its list are built once; later calls only show it again.
        if (intervalDialog != null) {
            intervalDialog.show();
            return;
        }
        intervalDialog = new AlertDialog.Builder(this).create();

        // show() comes before setContentView because AlertDialog installs its own content when
        // first shown, which would replace a view set earlier.
        intervalDialog.show();//Makes the dialog visible
        intervalDialog.setCancelable(true);

        Window window = intervalDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//Transparent background
        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setContentView(R.layout.wallpaper_shift_frequency_dialog);

        ListView list = (ListView) window.findViewById(R.id.fre_list);

        String[] items = context.getResources().getStringArray(R.array.time_intervals);
        list.setAdapter(new IntervalAdapter(context, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is saved as the interval index. scheduleAlarm reads it right
                // after, so the new period takes effect at once.
                prefsEditor.putInt(intervalKey, position).commit();
                tipsText.setText(getString(R.string.change_interval_tips, intervalNames[prefs.getInt(intervalKey, 0)]));
                // The alarm is rescheduled here whatever the checkbox state.
                scheduleAlarm();
                intervalDialog.dismiss();
            }
        });

        ((Button) window.findViewById(R.id.footer)).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        prefsEditor.putBoolean(stateKey, isChecked).commit();
        intervalLayout.setEnabled(isChecked);
        if (isChecked) {
            scheduleAlarm();
        } else {
            cancelAlarm();
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time, so
     * AlarmManager replaces the previous alarm instead of adding one. The first broadcast comes
     * one interval from now: a 1-hour choice fires at now + 3,600,000 ms, then about hourly.
     * RTC_WAKEUP wakes the device for it.
     */
    private void scheduleAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(this, TimingChangeWallpaperReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long now = System.currentTimeMillis();
        long interval = intervalMillis[prefs.getInt(intervalKey, 0)];

        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + interval, interval, pi);
    }

    /**
     * The PendingIntent equals scheduleAlarm's (same receiver, request code 0), so cancel matches
     * and removes that alarm.
     */
    private void cancelAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, TimingChangeWallpaperReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pi);
    }


    /**
     * Lists the interval labels, with the radio button checked on the stored index.
     */
    class IntervalAdapter extends BaseAdapter {

        Context context;
        String[] items;

        public IntervalAdapter(Context context, String[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IntervalViewHolder holder;
            // New rows are inflated once and keep their views in an IntervalViewHolder tag, which
            // recycled rows reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wallpaper_shift_frequency_dialog_item, null);
                holder = new IntervalViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.fre_time);
                holder.radio = (RadioButton) convertView.findViewById(R.id.fre_rb);
                convertView.setTag(holder);
            } else {
                holder = (IntervalViewHolder) convertView.getTag();
            }

            holder.label.setText(items[position]);
            // Both branches set the radio because a recycled row keeps the check state of the row
            // it showed last.
            if (prefs != null && position == prefs.getInt(intervalKey, 0)) {
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }

            return convertView;
        }
    }

    class IntervalViewHolder {
        TextView label;
        RadioButton radio;
    }
}
