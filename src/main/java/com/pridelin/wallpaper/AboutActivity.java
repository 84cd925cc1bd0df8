/*
 * Shows the app's version and a set of product links, and lets the user ask UpdateService for a
 * version check. onCreate wires the views, registers a VersionReceiver for "new version found" and
 * download-progress broadcasts, and sets up the toolbar; onDestroy unregisters that receiver. When
 * a "new version found" broadcast carries an UpdateInfo, the receiver shows an update dialog whose
 * positive button sends that UpdateInfo back to UpdateService to start the download. A progress
 * broadcast that reports exactly 100 closes the screen.
 */
package com.pridelin.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.wallpaper.http.UpdateService;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.NetworkUtils;
import com.pridelin.wallpaper.util.UpdateInfo;
import com.pridelin.wallpaper.util.UpdateUtils;
import com.pridelin.wallpaper.view.CustomDialog;
import com.pridelin.wtwallpaper.R;

public class AboutActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Holds this activity so the anonymous listeners and the inner receiver can pass it wherever a
     * Context is needed.
     */
    private Context context;

    private TextView versionView;
    private TextView checkVersionView;
    private TextView ringtoneView;
    private TextView ykdView;
    private TextView lthlView;
    private TextView flashView;
    private TextView moreView;

    /**
     * Created and registered in setupVersion and unregistered in onDestroy; the null check there
     * covers an onCreate that ended before registration.
     */
    private VersionReceiver versionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        context = this;

        // setupVersion and bindClickListeners both read the fields filled by initViews, so
        // initViews must run first.
        initViews();
        setupVersion();
        bindClickListeners();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // On devices that DeviceUtil flags, the toolbar is drawn with a software layer instead of
        // the default layer type.
        if (DeviceUtil.needsSoftwareLayer())
            toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setSupportActionBar(toolbar);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.about_us);
        findViewById(R.id.toolbar_logo).setVisibility(View.GONE);

        MenuIconHelper.loadIcon(this, (ImageView) findViewById(R.id.toolbar_back),
                R.raw.ic_back_topbar_16px, 16, 16);

        // The whole toolbar layout acts as a back button, not just the back arrow image.
        findViewById(R.id.toolbar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar));
        // The custom toolbar_title view shows the heading, so the action bar's own title is
        // blanked to keep it from appearing twice.
        getSupportActionBar().setTitle("");
    }

    private void initViews() {
        versionView = (TextView) findViewById(R.id.textView_version);
        checkVersionView = (TextView) findViewById(R.id.linearLayout_check_version);

        ringtoneView = (TextView) findViewById(R.id.product_ringtone);
        ykdView = (TextView) findViewById(R.id.product_ykd);
        lthlView = (TextView) findViewById(R.id.product_lthl);
        flashView = (TextView) findViewById(R.id.product_flash);
        moreView = (TextView) findViewById(R.id.product_more);
    }

    private void setupVersion() {
        String version;

        try {
            // The package is looked up by this literal name rather than by getPackageName(); if no
            // package with that name is installed, the catch below falls back to "1.0".
            version = getPackageManager().getPackageInfo("com.pridelin.wallpaper", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.0";
        }

        versionView.setText(getString(R.string.version, version));

        versionReceiver = new VersionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridelin.wallpaper_find_new_version");
        filter.addAction("com.pridelin.wallpaper.download.progress");
        // Passing a permission means that only senders holding it can deliver these two actions to
        // the receiver. The null handler makes onReceive run on the main thread.
        registerReceiver(versionReceiver, filter, "com.pridelin.wallpaper.permission.UPDATE", null);
    }

    private void bindClickListeners() {
        checkVersionView.setOnClickListener(this);

        ringtoneView.setOnClickListener(this);
        ykdView.setOnClickListener(this);
        lthlView.setOnClickListener(this);
        flashView.setOnClickListener(this);
        moreView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the check-version row runs local logic. Each product row opens its page through
        // openUrl, and any other id falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.linearLayout_check_version:
                checkVersion();
                break;

            case R.id.product_ykd:
                openUrl("http://apps.example/view/12926.htm");
                break;

            case R.id.product_lthl:
                openUrl("http://apps.example/view/12180.htm");
                break;

            case R.id.product_ringtone:
                openUrl("http://apps.example/view/8966.htm");
                break;

            case R.id.product_flash:
                openUrl("http://apps.example/view/207.htm");
                break;

            case R.id.product_more:
                openUrl("http://apps.example");
                break;

            default:
                break;
        }
    }

    /**
     * Hands the parsed URI to the system as an ACTION_VIEW intent, so whichever installed app
     * handles that kind of link opens it.
     */
    void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void checkVersion() {
        int type = NetworkUtils.getNetworkType(context);
        // 0 means no network connection
        if (type != 0) {
            Intent intent = new Intent("com.pridelin.wallpaper_check_app_version_action");
            intent.setClass(context, UpdateService.class);
            // UpdateService receives the check action with "_type" set to 2. Nothing is returned
            // here; this screen only reacts later to the broadcasts VersionReceiver is registered
            // for.
            intent.putExtra("_type", 2);
            startService(intent);
        } else {
            Toast.makeText(context, R.string.not_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home arrow, finishes the activity before the default
        // handling runs.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (versionReceiver != null) {
            unregisterReceiver(versionReceiver);
        }
    }

    /**
     * A forced update gets a different message, no "next time" button and a dialog that cannot be
     * cancelled, so the update button is the only way to dismiss it.
     */
    private void showUpdateDialog(final UpdateInfo info) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(R.string.update_tips);
        builder.setMessage(info.isForced() ? R.string.must_to_update : R.string.update_info);
        if (!info.isForced()) {
            builder.setNegativeButton(R.string.update_next_time,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the same UpdateInfo, as a Serializable extra, to UpdateService with the
                // download action so the service knows what to fetch.
                Intent intent = new Intent("com.pridelin.wallpaper.download.action");
                intent.setClass(context, UpdateService.class);
                intent.putExtra("_info", info);
                startService(intent);
                dialog.dismiss();
            }
        }).create();

        CustomDialog dialog = builder.create();
        // With setCancelable(false), a forced update's dialog ignores the back key and touches
        // outside it.
        dialog.setCancelable(!info.isForced());
        dialog.show();
    }

    /**
     * A non-static inner class, so it can call showUpdateDialog and finish on the enclosing
     * activity.
     */
    class VersionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.pridelin.wallpaper_find_new_version".equals(action)) {
                    int type = intent.getIntExtra("_type", -1);
                    UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("_info");

                    long last = UpdateUtils.getLastUpdateTime(AboutActivity.this.context);
                    long current = System.currentTimeMillis();

                    // A missing "_type" (which reads as -1) or a missing "_info" makes the
                    // broadcast be ignored: no dialog is shown and the stored time is not updated.
                    if (type == -1 || info == null) {
                        return;
                    }

                    showUpdateDialog(info);
                    // Stores through UpdateUtils the time the dialog was shown, using the
                    // activity's context rather than the receiver's parameter.
                    UpdateUtils.setLastUpdateTime(AboutActivity.this.context, current);

                } else if ("com.pridelin.wallpaper.download.progress".equals(action)) {
                    int progress = intent.getIntExtra("progress", 0);
                    // Only an exact 100 closes the screen; lower values and a missing "progress"
                    // extra, which reads as 0, leave it open.
                    if (progress == 100) {
                        finish();
                    }
                }
            }
        }
    }
}
