/*
 * Computes, in screen coordinates, how much of a view's area overlaps what is visible of a root
 * view.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

public class ViewFinder {
    /**
     * @return the share of the view's area (width x height) that lies inside the root view's
     * visible rect on the screen, 0 when they do not meet
     */
    public static float getVisibleFraction(View rootView, View view) {
        // A zero or negative size returns 0 before any division.
        int area = view.getWidth() * view.getHeight();
        Rect rootRect = new Rect();
        if (area <= 0 || !rootView.getLocalVisibleRect(rootRect)) {
            return 0f;
        }
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        // The local visible rect is in the root's own coordinates; offsetting it by the root's
        // screen position puts it in the same screen coordinates as viewRect.
        rootRect.offset(location[0], location[1]);

        view.getLocationOnScreen(location);
        Rect viewRect = new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
        if (!viewRect.intersect(rootRect)) {
            return 0f;
        }
        // Example: a 200 by 100 view whose top 40 rows lie outside the root's visible rect gives
        // 200 times 60 over 20000, which is 0.6.
        return (float) (viewRect.width() * viewRect.height()) / area;
    }
}
