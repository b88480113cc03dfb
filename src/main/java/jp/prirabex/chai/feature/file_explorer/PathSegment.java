package jp.prirabex.chai.feature.file_explorer;

import android.text.TextUtils;

import java.util.Iterator;

/**
 * One part of a path: the real name, plus an optional label shown in its place.
 */
public class PathSegment {
    private String name;

    private String altName;

    public PathSegment(String name, String altName) {
        this.name = name;
        this.altName = altName;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to name when altName is null or empty.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(altName) ? name : altName;
    }

    /**
     * Joins the segments in the order given to form a full path.
     * The separator is appended after each segment and the trailing one is dropped.
     *
     * @param segments the segments to join; must not be empty
     * @param suffix the separator appended after each segment
     * @return the joined path
     */
    public static String join(Iterable<PathSegment> segments, String suffix) {
        StringBuilder builder = new StringBuilder();

        Iterator<PathSegment> iterator = segments.iterator();
        // Throws NoSuchElementException when segments is empty. A root "/" gets no separator after
        // it, so the root is not doubled.
        String firstSegmentName = iterator.next().getName();
        if (firstSegmentName.equals("/")) {
            builder.append("/");
        } else {
            builder.append(firstSegmentName);
            builder.append(suffix);
        }

        while (iterator.hasNext()) {
            PathSegment segment = iterator.next();
            builder.append(segment.getName());
            builder.append(suffix);
        }

        // Example: ["/", "sdcard", "a"] with "/" builds "/sdcard/a/", and one trailing character
        // is cut to give "/sdcard/a". Root alone stays "/".
        if (builder.length() == 1) {
            return builder.toString();
        } else {
            return builder.substring(0, builder.length() - 1);
        }
    }
}
