/*
 * Robolectric shadow of SearchManager whose getSearchableInfo finds the component's searchable XML
 * resource through package-manager meta-data. It then builds the SearchableInfo with the
 * framework's private parser, reached by reflection. When the activity has no resource of its own,
 * the lookup reads a default-searchable class name from the activity and then from the
 * application, and follows that name once. A missing activity or a failed reflective call comes
 * out as IllegalStateException rather than null.
 */
package com.pridelin.wallpaper;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

/**
 * Test support: the device's search service, which Robolectric lacks (its SearchManager answers
 * every getSearchableInfo with null). As the system does, it reads the activity's
 * "android.app.searchable" meta-data, or follows "android.app.default_searchable" (the activity's,
 * then the application's) to the activity that has it. Enable with
 * {@code @Config(shadows = DeviceSearchManager.class)}.
 */
@Implements(SearchManager.class)
public class DeviceSearchManager extends ShadowSearchManager {

	@Implementation
	@Override
	protected SearchableInfo getSearchableInfo(ComponentName component) {
		try {
			Context app = RuntimeEnvironment.getApplication();
			PackageManager pm = app.getPackageManager();
			ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
			Bundle meta = activity.metaData;
			// A missing bundle and a zero id both mean the activity names no searchable resource,
			// because zero is what getInt returns for an absent key. Either way the
			// default-searchable redirect is tried.
			if (meta == null || meta.getInt("android.app.searchable") == 0) {
				String other = meta == null ? null : meta.getString("android.app.default_searchable");
				if (other == null) {
					Bundle appMeta = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
					other = appMeta == null ? null : appMeta.getString("android.app.default_searchable");
				}
				// Only one redirect is followed, so a name pointing back at the requested class
				// returns null instead of checking the same meta-data again.
				if (other == null || other.equals(component.getClassName())) {
					return null;
				}
				// The redirect keeps the requested package, and this new component is the one
				// handed to the parser, so the result names the activity that holds the XML.
				component = new ComponentName(component.getPackageName(), other);
				meta = pm.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
				if (meta == null || meta.getInt("android.app.searchable") == 0) {
					return null;
				}
			}
			XmlPullParser xml = app.getResources().getXml(meta.getInt("android.app.searchable"));
			// getActivityMetaData is a private static method of SearchableInfo, so it is invoked
			// with a null receiver once made accessible.
			Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
			parse.setAccessible(true);
			return (SearchableInfo) parse.invoke(null, app, xml, component);
		} catch (Exception e) {
			// Wraps NameNotFoundException from the package manager as well as reflection failures.
			throw new IllegalStateException(e);
		}
	}
}
