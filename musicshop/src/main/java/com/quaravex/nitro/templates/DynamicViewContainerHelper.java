/*
 * Static helpers for a DynamicViewContainer that collect the string tags of its DynamicView
 * children, find children by tag, and push section data into them. Both walks visit only direct
 * children and hand nested ViewGroups back to the container's own getTags or getViewsByTag, so a
 * full depth-first search depends on the container sending those calls back here.
 * applySectionContents builds on both: it takes the container's tags and sets content on the views
 * that match.
 */
package com.quaravex.nitro.templates;

import android.view.View;
import android.view.ViewGroup;

import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Dynamic view container helper class
 */
public final class DynamicViewContainerHelper {

    public static ArrayList<String> getTagsOf(final DynamicViewContainer _obj) {
        return _obj.getTags((ViewGroup) _obj);
    }

    public static ArrayList<String> collectTags(final DynamicViewContainer _obj,
                                        final ViewGroup _root) {
        final ArrayList<String> tags = new ArrayList<>();
        final int childCount = _root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = _root.getChildAt(i);

            // A nested group that is not a DynamicView is searched through the container, a
            // DynamicView is read for its own tag even if it is a ViewGroup, and any other view is
            // skipped.
            if (child instanceof ViewGroup && !(child instanceof DynamicView)) {
                tags.addAll(_obj.getTags((ViewGroup) child));
            } else if (child instanceof DynamicView) {
                final Object viewTag = child.getTag();

                if (viewTag != null) {
                    tags.add((String) viewTag);
                }
            }
        }

        return tags;
    }

    public static String getContainerName(final DynamicViewContainer _obj) {
        return Utils.camelToSnake(_obj.getClass().getSimpleName());
    }

    public static ArrayList<DynamicView> findViewsByTag(final DynamicViewContainer _obj,
                                          final ViewGroup _root,
                                           final String _tag) {
        final ArrayList<DynamicView> views = new ArrayList<>();
        final int childCount = _root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = _root.getChildAt(i);

            // Unlike collectTags, every ViewGroup is searched through the container, including one
            // that is a DynamicView, so such a view is never matched by its own tag.
            if (child instanceof ViewGroup) {
                views.addAll(_obj.getViewsByTag((ViewGroup) child, _tag));
            } else if (child instanceof DynamicView) {
                final Object viewTag = child.getTag();

                if (viewTag != null && viewTag.equals(_tag)) {
                    views.add((DynamicView) child);
                }
            }
        }

        return views;
    }

    public static void applySectionContents(final DynamicViewContainer _obj,
                                            final HashMap _sections) {
        int verticalPosition = 0;
        final ArrayList tags = _obj.getTags();
        String _section_string = (String) Utils.findValueRecursive(_sections,
                                                                   "sections",
                                                                   ArrayList.class);

        if (_section_string == null) {
            _section_string = "";
        }

        // Spaces are stripped before splitting, so "a, b" becomes ["a", "b"] and tag "b" gets
        // position 1, while a missing value becomes "" and yields [""], which no non-empty tag
        // matches.
        _section_string = _section_string.replace(" ", "");
        List<String> _sections_names = Arrays.asList(_section_string.split(","));

        if (_sections_names == null) {
            _sections_names = new ArrayList();
        }

        final Iterator iterator = tags.iterator();

        while (iterator.hasNext()) {
            final String tag = (String) iterator.next();
            final Object section = Utils.findValueRecursive(_sections, tag,
                                                            HashMap.class);

            verticalPosition = _sections_names.indexOf(tag);

            // A tag is handled if it has a section map or is listed, so a listed tag without a map
            // still gets setContent(null).
            if (section != null || verticalPosition != -1) {
                final boolean multipleViewsPerTag = Utils.toBoolean(_sections.get("multipleViewsPerTag"));

                // The flag is read from the top level of the map and applies to every tag.
                if (multipleViewsPerTag) {
                    final ArrayList _views = _obj.getViewsByTag((ViewGroup) _obj, tag);
                    final Iterator iterator2 = _views.iterator();

                    while (iterator2.hasNext()) {
                        final DynamicView view = (DynamicView) iterator2.next();

                        view.setContent(section);
                    }
                } else {
                    // Only the first view with this tag is updated; it is shown if the tag is
                    // listed and hidden otherwise.
                    final DynamicView view = (DynamicView) ((ViewGroup) _obj).findViewWithTag(tag);

                    ((View) view).setVisibility(Utils.visibilityFromBoolean(verticalPosition >= 0));
                    view.setContent(section);
                }
            }
        }
    }
}
