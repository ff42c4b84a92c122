/*
 * Holds the signed-in user for all screens and maps a screen's simple class name to its full one.
 */
package com.garronia.util;

import com.garronia.point.User;

/**
 * The signed-in user, and the screens' class names.
 */
public class Session {
    /** Null while nobody is signed in. */
    public static User currentUser;

    /**
     * The full class name of a screen from its simple name: the screens of a module live in
     * com.garronia.module.<module>, where the module is the name without its number and "Activity",
     * in lower case with underscores ("PointCategory01Activity" is in module point_category).
     */
    public static String resolveClassName(String name) {
        // Traced for "PointCategory03Activity": it becomes "PointCategory03", then
        // "PointCategory", then "Point_Category", then "point_category". The result is
        // com.garronia.module.point_category.PointCategory03Activity.
        String module = name.replaceAll("Activity$", "").replaceAll("\\d+$", "")
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        return "com.garronia.module." + module + "." + name;
    }
}
