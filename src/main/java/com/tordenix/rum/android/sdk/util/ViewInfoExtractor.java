package com.tordenix.rum.android.sdk.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.options.Options;

/**
 * Readable names for the targets of user actions: a view's resource entry name, else its text,
 * else its class name; a menu item's title; a dialog button's text.
 */
public final class ViewInfoExtractor {

    private ViewInfoExtractor() {
    }

    /**
     * The id's name comes first, as it does not change with the displayed text or locale.
     */
    public static String getViewTarget(View view) {
        String id = getViewId(view);
        if (id != null) {
            return id;
        }
        // Empty text falls through to the class name.
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            return ((TextView) view).getText().toString();
        }
        // A view with neither id nor text is named by its simple class name, e.g. "Button".
        return view.getClass().getSimpleName();
    }

    /** The view's resource entry name, its id in hex when it has no name, or null when it has no id. */
    public static String getViewId(View view) {
        // No id gives null, so getViewTarget falls back to the text.
        if (view == null || view.getId() == View.NO_ID) {
            return null;
        }
        return resourceName(view.getResources(), view.getId());
    }

    public static String getMenuItemTarget(MenuItem item) {
        CharSequence title = item.getTitle();
        // A null or empty title falls back to the item's id.
        return !TextUtils.isEmpty(title) ? title.toString() : getMenuItemId(item);
    }

    public static String getMenuItemId(MenuItem item) {
        Options options = Options.OptionsHolder.getInstance();
        // Before options exist there are no resources, so the id comes back in hex.
        Resources resources = options != null ? options.getContext().getResources() : null;
        return resourceName(resources, item.getItemId());
    }

    /** The text of the dialog's button for which, else the dialog's class name and which. */
    public static String getDialogTarget(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) {
            // getButton returns null when which is not a button constant, e.g. a list item index.
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && !TextUtils.isEmpty(button.getText())) {
                return button.getText().toString();
            }
        }
        // e.g. "AlertDialog_-1" for a positive button with no text.
        return dialog.getClass().getSimpleName() + "_" + which;
    }

    public static Class<?> getTargetClass(Object target) {
        return target != null ? target.getClass() : null;
    }

    public static String getTargetId(Object target) {
        return target != null ? target.getClass().getName() : null;
    }

    public static String getTargetName(Object target) {
        return target != null ? target.getClass().getSimpleName() : null;
    }

    /**
     * Without resources or a name, the id in hex: id 255 gives "0xff".
     */
    private static String resourceName(Resources resources, int id) {
        try {
            if (resources != null) {
                return resources.getResourceEntryName(id);
            }
        } catch (Resources.NotFoundException ignored) {
            // An id made in code has no name.
        }
        return "0x" + Integer.toHexString(id);
    }
}
