/*
 * Walks a view tree depth first, parent before children, to list visible texts or find the first
 * view showing an exact text. Clicks and long-presses go to the nearest clickable ancestor of that
 * text, and the main looper is then run so posted work settles before the caller looks again.
 */
package jp.prirabex.chai;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: reads and touches views by the texts they show.
 */
public class Views {

    /** The texts shown under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Clicks the row (the nearest clickable view) that shows text. */
    public static void click(View root, String text) {
        // Running the looper lets work posted by the click handler finish before the caller
        // inspects the screen.
        row(root, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Holds a finger on the row that shows text for two seconds, then lifts it. */
    public static void longPress(View root, String text) {
        View row = row(root, text);
        long time = SystemClock.uptimeMillis();
        // Down and up share one down time; the up comes 2000 ms later at the same point (1, 1)
        // inside the row.
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the looper clock two seconds lets the delayed long-press check fire while the
        // finger is still down.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static View row(View root, String text) {
        View view = find(root, text);
        // Climbs from the text view to its first clickable ancestor, the row a real tap would
        // reach; the text view itself or one of its ancestors must be clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The first TextView under root that shows text. */
    public static TextView find(View root, String text) {
        TextView found = search(root, text);
        if (found == null) {
            // The message lists the visible texts, so a failed lookup shows what was on screen.
            throw new AssertionError("No view shows \"" + text + "\" in " + texts(root));
        }
        return found;
    }

    private static TextView search(View root, String text) {
        // Only an exact match of the whole text counts, and a view is checked before its children.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = search(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not shift positions in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
