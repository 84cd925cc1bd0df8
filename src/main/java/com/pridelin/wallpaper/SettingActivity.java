/*
 * Settings screen whose rows each trigger one action from onClick. The actions are clearing recent
 * search history, asking the launcher for a shortcut to WallpaperSwitchActivity, opening the
 * timed-change, feedback and about screens, rating and sharing the app, and managing the image
 * cache. The cache limit is kept as a position from 0 to 3 in the cache_manager preferences,
 * defaulting to 2. updateCacheSizeLabel shows that limit with the current cache size, and the
 * reusable cache dialog writes it and broadcasts the change. onCreate runs initViews before
 * setupListeners because the listeners attach to the fields initViews fills.
 */
package com.pridelin.wallpaper;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.util.DeviceUtil;
import com.pridelin.wallpaper.util.StorageUtils;
import com.pridelin.wallpaper.view.ProgressDialogFragment;
import com.pridelin.wtwallpaper.R;

public class SettingActivity extends AppCompatActivity implements
        OnClickListener {

    private LinearLayout cleanSuggestionLayout;
    private LinearLayout wallpaperShortcutLayout;
    private LinearLayout cacheManagerLayout;
    private LinearLayout cacheDeleteLayout;

    private TextView autoChangerView;

    private TextView rateView;
    private TextView shareView;
    private TextView feedbackView;
    private TextView versionView;

    private Context context;

    private TextView cacheSizeValue;
    private TextView cacheSizeLabel;


    /**
     * Preference file and key shared by updateCacheSizeLabel, showCacheDialog and
     * updateCacheRadioChecks. The stored int is a position from 0 to 3 for the 30, 50, 100 and 200
     * options.
     */
    private final String cachePrefsName = "cache_manager";
    private final String cacheSizePositionKey = "cache_size_position";
    /**
     * Created on the first showCacheDialog call and reused afterwards.
     */
    AlertDialog cacheDialog;
    /**
     * The four radios are looked up only when the dialog is first built, so updateCacheRadioChecks
     * must not run before that.
     */
    private RadioButton cache30Radio;
    private RadioButton cache50Radio;
    private RadioButton cache100Radio;
    private RadioButton cache200Radio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        context = this;
        initViews();
        setupListeners();
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // On devices that DeviceUtil flags, the toolbar is drawn in a software layer.
        if (DeviceUtil.needsSoftwareLayer()) toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setSupportActionBar(toolbar); // 替换Activity自带的actionbar
        TextView toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.setting);
        MenuIconHelper.loadIcon(this, (ImageView)findViewById(R.id.toolbar_back), R.raw.ic_back_topbar_16px, 16,16);
        View toolbarLayout = findViewById(R.id.toolbar_layout);
        // Tapping the toolbar area acts like the back key.
        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.onBackPressed();
            }
        });
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.bg_actionbar));
        getSupportActionBar().setTitle("");
    }

    /**
     * Reports whether the recent-suggestions provider holds any entry. It builds a content URI
     * from the provider's authority, the searchable's suggest path if any, and the standard query
     * segment, then queries with one empty selection argument. One or more rows gives true. Any
     * exception, including one from a missing searchable configuration, leaves the result false.
     */
    private boolean hasSearchSuggestions() {
        boolean hasSearchRecentSuggestions = false;
        try {
            SearchManager sm = (SearchManager) context.getSystemService(SEARCH_SERVICE);
            SearchableInfo info = sm.getSearchableInfo(((AppCompatActivity) context).getComponentName());
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.pridelin.wallpaper.provider.SampleRecentSuggestionsProvider").query("").fragment("");
            String suggestpath = info.getSuggestPath();
            if (suggestpath != null) {
                uriBuilder.appendEncodedPath(suggestpath);
            }
            uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
            final String selection = info.getSuggestSelection();
            final String[] selArgs = new String[] { "" };
            Uri uri = uriBuilder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, selection, selArgs, null);
            if (cursor != null) {
                // The cursor is closed as soon as its count is read.
                hasSearchRecentSuggestions = (cursor.getCount() > 0) ? true : false;
                cursor.close();
            }
        } catch (Exception e) {
        }
        return hasSearchRecentSuggestions;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        cleanSuggestionLayout = (LinearLayout) findViewById(R.id.linearLayout_clean_search_suggestion);
        wallpaperShortcutLayout = (LinearLayout) findViewById(R.id.linearLayout_a_key_to_change_the_wallpaper);
        autoChangerView = (TextView) findViewById(R.id.linearLayout_auto_wallpaper_changer);
        cacheManagerLayout = (LinearLayout) findViewById(R.id.linearLayout_cache_manager);
        cacheSizeLabel = (TextView) findViewById(R.id.cache_size_text);
        cacheDeleteLayout = (LinearLayout) findViewById(R.id.linearLayout_cache_del);
        cacheSizeValue = (TextView) findViewById(R.id.cache_size);
        rateView = (TextView) findViewById(R.id.linearLayout_rate);
        shareView = (TextView) findViewById(R.id.linearLayout_share);
        feedbackView = (TextView) findViewById(R.id.linearLayout_feekback);
        versionView = (TextView) findViewById(R.id.linearLayout_version);
        // A disabled row does not dispatch clicks, so clearing is blocked while the history is
        // empty.
        if (!hasSearchSuggestions()) cleanSuggestionLayout.setEnabled(false);
        refreshCacheSize();
    }

    /**
     * Re-reads the stored limit and the current cache size into the two text views.
     */
    void refreshCacheSize() {
        updateCacheSizeLabel();
    }

    private void setupListeners() {
        wallpaperShortcutLayout.setOnClickListener(this);
        autoChangerView.setOnClickListener(this);
        cacheManagerLayout.setOnClickListener(this);
        cacheDeleteLayout.setOnClickListener(this);
        cleanSuggestionLayout.setOnClickListener(this);
        rateView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        versionView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout_clean_search_suggestion:
                // Clears the query history kept by the suggestions provider, then disables the
                // row. It stays disabled until initViews runs again and finds new history.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, "com.pridelin.wallpaper.provider.SampleRecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.clearHistory();
                Toast.makeText(context, getResources().getString(R.string.clean_search_history_success), Toast.LENGTH_SHORT).show();
                cleanSuggestionLayout.setEnabled(false);
                break;
            case R.id.linearLayout_a_key_to_change_the_wallpaper:
                // Asks the launcher, by broadcast, for a home-screen shortcut to
                // WallpaperSwitchActivity. Setting the duplicate extra to false asks it not to add
                // a second copy. The toast is shown without any confirmation from the launcher.
                Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut));
                intent.putExtra("duplicate", false);
                Intent shortcutIntent = new Intent();
                // The shortcut's target activity stays out of the recent-apps list.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                shortcutIntent.setComponent(new ComponentName(getPackageName(), "com.pridelin.wallpaper.WallpaperSwitchActivity"));
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(
                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context,
                                R.drawable.ic_shortcut));
                sendBroadcast(intent);
                Toast.makeText(context,
                        R.string.setting_add_shortcut_successful_toast, Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.linearLayout_auto_wallpaper_changer:
                startActivity(new Intent(context, TimingChangeWallpaperSettingActivity.class));
                break;
            case R.id.linearLayout_cache_manager:
                showCacheDialog();
                break;
            case R.id.linearLayout_cache_del:
                // The work is posted 500 ms later so the progress dialog can appear first.
                // Clearing still runs on the UI thread, since postDelayed runs the Runnable there.
                final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("删除缓存...");
                progressDialog.show(getSupportFragmentManager(), "ProgressDialog");
                cacheSizeValue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StorageUtils.clearCache();
                        progressDialog.dismiss();
                        // Bytes are shown in whole megabytes by integer division, so 5,500,000
                        // bytes gives 5Mb.
                        cacheSizeValue.setText(StorageUtils.getCacheSize() / 1024L
                                / 1024L + "Mb");
                    }
                },500);
                break;
            case R.id.linearLayout_rate:
                // Tries a market app first. If starting it throws, for example when no app handles
                // the market scheme, the same page opens through a web link.
                Uri uri = Uri.parse("market://details?id=com.pridelin.wallpaper");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Uri gpUri = Uri
                            .parse("https://market.android.com/details?id=com.pridelin.wallpaper");
                    startActivity(new Intent(Intent.ACTION_VIEW, gpUri));
                }
                break;

            case R.id.linearLayout_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.share_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_text));
                try {
                    // A chooser lists the apps that can send plain text. If none can be started, a
                    // toast says sharing is unavailable.
                    startActivity(Intent.createChooser(shareIntent,
                            getString(R.string.share_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingActivity.this,
                            R.string.no_way_to_share, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.linearLayout_feekback:
                startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
                break;

            case R.id.linearLayout_version:
                startActivity(new Intent(context, AboutActivity.class));
                break;

        }

    }

    /**
     * Reads the stored position (2 when unset) and sets the matching limit text. A value outside 0
     * to 3 leaves the label as it was. The cache size line is refreshed in every case.
     */
    void updateCacheSizeLabel() {
        SharedPreferences sp = context.getSharedPreferences(
                cachePrefsName, Context.MODE_PRIVATE);
        int position = sp.getInt(cacheSizePositionKey, 2);
        switch (position) {
            case 0:
                cacheSizeLabel.setText(R.string.setting_cache30);
                break;
            case 1:
                cacheSizeLabel.setText(R.string.setting_cache50);
                break;
            case 2:
                cacheSizeLabel.setText(R.string.setting_cache100);
                break;
            case 3:
                cacheSizeLabel.setText(R.string.setting_cache200);
                break;

            default:
                break;
        }
        cacheSizeValue.setText(StorageUtils.getCacheSize() / 1024L
                / 1024L + "Mb");
    }

    /**
     * Later calls only re-sync the radios with the stored value and show the existing dialog.
     */
    void showCacheDialog() {
        if (cacheDialog != null) {
            updateCacheRadioChecks();
            cacheDialog.show();
            return;
        }

        // The editor is captured once and reused by every click on this dialog.
        final SharedPreferences.Editor editor = context.getSharedPreferences(
                cachePrefsName, Context.MODE_PRIVATE).edit();

        cacheDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window is configured. The transparent background and full
        // width then apply to that window, and the custom layout replaces the default content.
        cacheDialog.show();

        Window dialogWindow = cacheDialog.getWindow();

        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(params);

        dialogWindow.setContentView(R.layout.cache_dialog_layout);

        // One listener serves the four options and cancel. An option commits its position
        // synchronously, while cancel matches no case and leaves the stored value. Every click
        // then refreshes the label, dismisses the dialog and broadcasts the cache-size action.
        View.OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.cache_30:
                        editor.putInt(cacheSizePositionKey, 0).commit();
                        break;
                    case R.id.cache_50:
                        editor.putInt(cacheSizePositionKey, 1).commit();

                        break;
                    case R.id.cache_100:
                        editor.putInt(cacheSizePositionKey, 2).commit();

                        break;
                    case R.id.cache_200:
                        editor.putInt(cacheSizePositionKey, 3).commit();
                        break;

                    default:
                        break;
                }
                updateCacheSizeLabel();
                cacheDialog.dismiss();
                sendBroadcast(new Intent("com.pridelin.wallpaper.discache_size"));
            }
        };

        dialogWindow.findViewById(R.id.cache_cancel_button)
                .setOnClickListener(listener);
        dialogWindow.findViewById(R.id.cache_30).setOnClickListener(listener);
        dialogWindow.findViewById(R.id.cache_50).setOnClickListener(listener);
        dialogWindow.findViewById(R.id.cache_100).setOnClickListener(listener);
        dialogWindow.findViewById(R.id.cache_200).setOnClickListener(listener);

        cache30Radio = (RadioButton) dialogWindow.findViewById(R.id.rt_30);
        cache50Radio = (RadioButton) dialogWindow.findViewById(R.id.rt_50);
        cache100Radio = (RadioButton) dialogWindow.findViewById(R.id.rt_100);
        cache200Radio = (RadioButton) dialogWindow.findViewById(R.id.rt_200);

        // Runs after the radios are found, since it dereferences them.
        updateCacheRadioChecks();

    }

    /**
     * Unchecks all four radios, then checks the one for the stored position; an out-of-range value
     * leaves none checked.
     */
    void updateCacheRadioChecks() {
        SharedPreferences prefs = context.getSharedPreferences(
                cachePrefsName, Context.MODE_PRIVATE);
        cache30Radio.setChecked(false);
        cache50Radio.setChecked(false);
        cache100Radio.setChecked(false);
        cache200Radio.setChecked(false);

        // An unset position reads as 2, as in updateCacheSizeLabel, which checks the 100 option.
        int position = prefs.getInt(cacheSizePositionKey, 2);

        switch (position) {
            case 0:

                cache30Radio.setChecked(true);
                break;
            case 1:

                cache50Radio.setChecked(true);
                break;
            case 2:
                cache100Radio.setChecked(true);
                break;
            case 3:
                cache200Radio.setChecked(true);
                break;
            default:
                break;
        }
    }
}
