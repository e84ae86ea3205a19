package stubs.device;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;

/**
 * Part of the device stand-in: the system's search service tells an activity which activity answers its
 * searches, as the manifest says (the activity's own android.app.searchable meta-data, else the
 * android.app.default_searchable of the activity or of the application) with that activity's searchable XML.
 * Robolectric's own shadow knows no searchables.
 */
@Implements(SearchManager.class)
public class SearchablesFromManifest {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        try {
            ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            if (!has(activity.metaData, "android.app.searchable")) {
                String name = activity.metaData == null ? null : activity.metaData.getString("android.app.default_searchable");
                if (name == null) {
                    Bundle appData = pm.getApplicationInfo(component.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    name = appData == null ? null : appData.getString("android.app.default_searchable");
                }
                if (name == null) return null;
                if (name.startsWith(".")) name = component.getPackageName() + name;
                activity = pm.getActivityInfo(new ComponentName(component.getPackageName(), name), PackageManager.GET_META_DATA);
                if (!has(activity.metaData, "android.app.searchable")) return null;
            }
            XmlResourceParser xml = app.getResources().getXml(activity.metaData.getInt("android.app.searchable"));
            int type;
            while ((type = xml.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // up to the <searchable> element
            }
            Constructor<SearchableInfo> c = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            c.setAccessible(true);
            return c.newInstance(app, Xml.asAttributeSet(xml), new ComponentName(activity.packageName, activity.name));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean has(Bundle metaData, String key) {
        return metaData != null && metaData.containsKey(key);
    }
}
