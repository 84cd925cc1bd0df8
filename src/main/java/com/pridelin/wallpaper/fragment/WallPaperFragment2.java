/*
 * Shows images in a ViewPager, one ImageFragment per position, built from the string
 * MainActivity.getFragmentTitle gives for that position. A bottom bar saves the current image or
 * sets it as wallpaper, and an overflow popup offers a delete entry. The adapter tracks the
 * primary page so that share, save and set act on the fragment found under the pager's switcher
 * tag. Deleting removes the media store row and the file for the path MainActivity reports, then
 * shrinks the page count. Back first undoes zoom and then leaves full screen, which empties the
 * pager. A wallpaper-changed broadcast shows a toast and closes the loading dialog.
 */
package com.pridelin.wallpaper.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelin.wallpaper.MainActivity;
import com.pridelin.wallpaper.icon.MenuIconHelper;
import com.pridelin.wallpaper.util.DialogUtils;
import com.pridelin.wallpaper.util.WallpaperConfig;
import com.pridelin.wallpaper.util.WallpaperItem;
import com.pridelin.wallpaper.view.MyImageView2;
import com.pridelin.wtwallpaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class WallPaperFragment2 extends Fragment implements MainActivity.BackHandler, MainActivity.TitleProvider {
  private com.android.volley.toolbox.ImageLoader imageLoader = null;
  ViewPager pager;
  MainActivity mainActivity;
  WallpaperPagerAdapter adapter;
  /**
   * "single" and "rolling" fix each page's is_single flag, any other value defers to
   * WallpaperConfig, and "-" (the initial value) makes the pager empty.
   */
  String wallpaperMode = "-";
  ArrayList<WallpaperItem> images;
  /**
   * Page count; lowered by one on each delete and set to 0 by exitFullscreen.
   */
  int imageCount = 0;
  int index = 0;
  private LinkedList<String> imagePaths;
  int retryCount = 0;

  Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
    }
  };
  /**
   * Chooses which overflow layout createOverflowMenu inflates.
   */
  boolean isLocal;
  Dialog loadingDialog;
  Dialog deleteDialog;
  /**
   * Image whose zoom onPageSelected and handleBack reset; both skip the reset while it is null.
   */
  MyImageView2 currentImage;
  View rootView;
  private PopupWindow overflowMenu;
  View bottomBar;
  View saveButton;
  View setButton;
  Animation hideAnimation;
  Animation showAnimation;

  /**
   * Reacts only to the wallpaper-changed action, closing loadingDialog, which is created in
   * onCreateView, once the system reports the new wallpaper.
   */
  BroadcastReceiver wallpaperChangedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
        Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.wallpaper_updated), Toast.LENGTH_SHORT)
            .show();
        if (loadingDialog != null) {
          loadingDialog.dismiss();
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainActivity = (MainActivity) getActivity();
    imagePaths = new LinkedList<String>();
    // Built over the activity's shared caches; its memory cache is cleared whenever a page is
    // created and on exit.
    imageLoader = new com.android.volley.toolbox.ImageLoader(mainActivity.getImageCache(), mainActivity.getBitmapCache(),
        mainActivity.getResources());
  }

  @TargetApi(11)
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.wallpaper_slide, null);
    pager = (ViewPager) rootView.findViewById(R.id.pager);
    bottomBar = rootView.findViewById(R.id.bottom);
    saveButton = rootView.findViewById(R.id.save_wallpaper);
    setButton = rootView.findViewById(R.id.set_wallpaper);

    images = new ArrayList<WallpaperItem>();
    adapter = new WallpaperPagerAdapter(getChildFragmentManager());
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    pager.setOnPageChangeListener(pageChangeListener);
    // An 8 dp gap between pages, converted to pixels for this display, for example 16 px at
    // density 2.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics));
    pager.setAdapter(adapter);
    // One listener serves both bottom buttons and the delete dialog, switching on view id.
    saveButton.setOnClickListener(dialogClickListener);
    setButton.setOnClickListener(dialogClickListener);

    loadingDialog = DialogUtils.createDialog(mainActivity, R.layout.dialog_loading);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy.
    mainActivity.registerReceiver(wallpaperChangedReceiver, intentFilter);
    
    setHasOptionsMenu(true);

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflates through the activity's inflater, then draws the share and more icons from raw
    // resources at 24 by 24.
    getActivity().getMenuInflater().inflate(R.menu.menu_2_v9, menu);
    MenuIconHelper.setMenuIcon(getActivity(), menu.findItem(R.id.action_share), R.raw.ic_share_24px, 24, 24);
    MenuIconHelper.setMenuIcon(getActivity(), menu.findItem(R.id.action_more), R.raw.ic_more_24px, 24, 24);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * A new popup is built on every tap of more, so the current value of isLocal picks the layout.
   * Both layouts must contain the delete and contacts ids, or setOnClickListener is called on
   * null.
   */
  private void createOverflowMenu() {
    overflowMenu = new PopupWindow(getActivity());
    View overflowLayout;
    if (isLocal) {
      overflowLayout = LayoutInflater.from(getActivity()).inflate(R.layout.image_action_overflow_menu_local, null);
    } else {
      overflowLayout = LayoutInflater.from(getActivity()).inflate(R.layout.image_action_overflow_menu, null);
    }
    overflowLayout.findViewById(R.id.action_delete_image).setOnClickListener(menuClickListener);
    overflowLayout.findViewById(R.id.action_image_set_contacts).setOnClickListener(menuClickListener);

    overflowMenu.setContentView(overflowLayout);
    overflowMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    overflowMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    overflowMenu.setFocusable(true);
    overflowMenu.setBackgroundDrawable(new BitmapDrawable());
    overflowMenu.setOutsideTouchable(true);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        exitFullscreen();
        return true;
      case R.id.action_share:
        // Shares the image of the primary page, then still lets the default handling run.
        adapter.shareCurrentImage();
        return super.onOptionsItemSelected(item);
      case R.id.action_more:
        createOverflowMenu();
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // The popup's y offset is the action bar height plus popupmenu_yoff, measured from the top
        // right corner of the pager's window.
        int yoff = ((MainActivity) getActivity()).getSupportActionBar().getHeight();

        overflowMenu.showAtLocation(pager, Gravity.TOP | Gravity.RIGHT, 0, yoff
            + getResources().getDimensionPixelOffset(R.dimen.popupmenu_yoff));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // Switching pages resets a zoomed current image back to scale 1.
    @Override
    public void onPageSelected(int position) {
      if (currentImage != null && currentImage.getScale() > 1) {
        currentImage.animateZoomToCenter(1.0f);
      }
    }

  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    mainActivity.unregisterReceiver(wallpaperChangedReceiver);
    pager.removeAllViewsInLayout();
  }

  View.OnClickListener menuClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      overflowMenu.dismiss();
      switch (v.getId()) {
        case R.id.action_delete_image:
          // The confirmation dialog is built once and reused; both of its buttons route to
          // dialogClickListener.
          if (deleteDialog == null) {
            View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog, null);
            ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.ok_to_delete);
            dialogView.findViewById(R.id.negativeButton).setOnClickListener(dialogClickListener);
            ((Button) dialogView.findViewById(R.id.negativeButton)).setText(R.string.cancel);
            ((Button) dialogView.findViewById(R.id.positiveButton)).setText(R.string.ok);
            dialogView.findViewById(R.id.positiveButton).setOnClickListener(dialogClickListener);
            deleteDialog = DialogUtils.createDialog(mainActivity, dialogView);
          }
          deleteDialog.show();
          break;
        case R.id.action_image_set_contacts:
          adapter.deleteCurrentImage();
          break;
        default:
          break;
      }

    }
  };

  View.OnClickListener dialogClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.negativeButton:
          deleteDialog.dismiss();
          break;
        case R.id.positiveButton:
          // Resolves the file path for the shown position through MainActivity; if it returns
          // null, nothing is deleted and the dialog stays open.
          final String path = mainActivity.queryDownloadedTitle(wallpaperMode, pager.getCurrentItem());
          if (path != null) {
            // The count drops before notifyDataSetChanged, so the pager loses one page; the media
            // store row is then deleted by matching its _data column to the path.
            imageCount--;
            adapter.notifyDataSetChanged();
            getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] { path });
            deleteDialog.dismiss();
            // the file itself is removed shortly after its media store entry
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(300);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                new File(path).delete();
              }
            }).start();
          }
          break;
        case R.id.save_wallpaper:
          adapter.saveCurrentImage();
          break;
        case R.id.set_wallpaper:
          adapter.setCurrentAsWallpaper();
          break;
        default:
          break;
      }

    }
  };

  @TargetApi(11)
  private void exitFullscreen() {
    setFullscreen(false);
    toggleBars(false);
    imageLoader.clearMemoryCache();
    System.gc();
    mainActivity.showNavigation();
    imageCount = 0;
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean handleBack() {
    if (isVisible()) {
      if (currentImage != null && currentImage.getScale() > 1) {
        currentImage.animateZoomToCenter(1.0f);
      } else {
        exitFullscreen();
      }
      return true;
    }
    return false;
  }

  /**
   * Keeps currentPosition on the primary page, so its actions can find that page's ImageFragment
   * by the tag FragmentPagerAdapter assigns.
   */
  class WallpaperPagerAdapter extends FragmentPagerAdapter {

    int currentPosition = 0;
    FragmentManager fragmentManager;

    public WallpaperPagerAdapter(FragmentManager fm) {
      super(fm);
      fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
      // Each page creation frees the loader's memory cache and requests a collection before the
      // page is built.
      imageLoader.clearMemoryCache();
      System.gc();
      boolean isSingle;
      // For example, "rolling" gives false whatever the config says, while "-" or any other
      // unlisted mode gives true only when WallpaperConfig.wallpaperMode holds 2.
      if (wallpaperMode.equals("single")) {
        isSingle = true;
      } else if (wallpaperMode.equals("rolling")) {
        isSingle = false;
      } else {
        isSingle = WallpaperConfig.wallpaperMode.get() == 2;
      }
      String url = mainActivity.getFragmentTitle(position);
      String tag = getSwitcherTag(pager.getId(), position);
      // A fragment still registered under this position's tag is reused with fresh arguments;
      // otherwise ImageFragment.newInstance builds one.
      Fragment fragment = fragmentManager.findFragmentByTag(tag);
      if (fragment != null) {
        Bundle args = new Bundle();
        args.putBoolean("is_single", isSingle);
        args.putString("image_url", url);

        fragment.setArguments(args);
      } else {
        fragment = ImageFragment.newInstance(url, isSingle);
      }
      return fragment;
    }

    @Override
    public int getCount() {
      // With mode "-" the pager is empty whatever imageCount holds; for example, "single" with
      // imageCount 5 gives five pages.
      return "-".equals(wallpaperMode) ? 0 : imageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

      // After the default detach, the page's fragment is also removed, so a later visit gets a new
      // ImageFragment from getItem. The commit runs only when a fragment was found.
      super.destroyItem(container, position, object);
      FragmentTransaction trans = fragmentManager.beginTransaction();
      Fragment fragment = fragmentManager.findFragmentByTag(getSwitcherTag(pager.getId(), position));
      if (fragment != null) {
        trans.remove(fragment);
        trans.commit();
      }

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      // Recorded so that share, save and set target the page the user sees.
      currentPosition = position;
      super.setPrimaryItem(container, position, object);
    }

    // same tag format that FragmentPagerAdapter uses for its fragments
    private String getSwitcherTag(int viewId, int pos) {
      return "android:switcher:" + viewId + ":" + pos;
    }

    /**
     * Assumes the primary page's fragment is an ImageFragment still held by the manager; if it is
     * missing, the call throws.
     */
    public void shareCurrentImage() {
      ((ImageFragment) fragmentManager.findFragmentByTag(getSwitcherTag(pager.getId(), currentPosition))).share();
    }

    public void deleteCurrentImage() {
      ((ImageFragment) fragmentManager.findFragmentByTag(getSwitcherTag(pager.getId(), currentPosition))).share();

    }

    /**
     * Saves the primary page's image through its ImageFragment.
     */
    public void saveCurrentImage() {
      ((ImageFragment) fragmentManager.findFragmentByTag(getSwitcherTag(pager.getId(), currentPosition))).saveWallpaper();
    }

    /**
     * Sets the primary page's image as wallpaper; when the system applies it,
     * wallpaperChangedReceiver shows the toast.
     */
    public void setCurrentAsWallpaper() {
      ((ImageFragment) fragmentManager.findFragmentByTag(getSwitcherTag(pager.getId(), currentPosition))).setWallpaper();
    }

  }

  @TargetApi(11)
  private void toggleBars(boolean hide) {
    if (hide) {
      mainActivity.getSupportActionBar().hide();
      bottomBar.startAnimation(getBarAnimation(false));
      bottomBar.setVisibility(View.GONE);
    } else {
      mainActivity.getSupportActionBar().show();
      bottomBar.setVisibility(View.VISIBLE);
      bottomBar.startAnimation(getBarAnimation(true));
    }
  }

  /**
   * Turning full screen off clears FLAG_FULLSCREEN through the window attributes and also clears
   * FLAG_LAYOUT_NO_LIMITS.
   */
  private void setFullscreen(boolean fullscreen) {
    if (fullscreen) {
      mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      Window window = mainActivity.getWindow();
      WindowManager.LayoutParams attrs = window.getAttributes();
      attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      window.setAttributes(attrs);
      window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
  }

  /**
   * Each animation is loaded on first use and kept for later calls.
   */
  private Animation getBarAnimation(boolean isIn) {
    Animation anim = null;
    if (isIn) {
      if (showAnimation == null) {
        showAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.bottom_in);
      }
      anim = showAnimation;
    } else {
      if (hideAnimation == null) {
        hideAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.bottom_out);
      }
      anim = hideAnimation;
    }
    return anim;
  }

  @Override
  public String getTitle() {
    return "";
  }
}
