// Test support: stands in for the SDK 36 class android.app.wallpaper.WallpaperDescription. Robolectric
// 4.18's ShadowWallpaperManager names it in method signatures, so loading that shadow on SDK 35
// (whose android-all lacks the class) fails with NoClassDefFoundError unless the class can be found.
// Nothing calls it on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
