/*
 * Checks TintableImageView's tint and SlidingPanel's fade-out and saved visibility on views added
 * to a plain activity. Panels get a 1000 ms animation and the id 7. The fade test pauses the
 * Choreographer and advances the clock one 16 ms frame at a time.
 */
package com.telsafen.babbalrai;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.*;
import android.os.*;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private TintableImageView tinted() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff0000").build());
        root.addView(view);
        return view;
    }

    private SlidingPanel panel() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "1000").build());
        // saveHierarchyState stores only views with an id, and the restored panel gets its state
        // back by reusing 7.
        panel.setId(7);
        root.addView(panel, 100, 100);
        return panel;
    }

    // Paused frames run one vsync at a time: a longer idle stalls them.
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private static ColorFilter srcIn(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // The layout's tint colour shows; a tint list follows the pressed and enabled states.
    @Test
    public void tintFollowsState() {
        TintableImageView view = tinted();
        assertEquals(srcIn(0xffff0000), view.getColorFilter());
        // The first matching state set wins. The disabled set comes before pressed, and the empty
        // set matches anything, so 3 is the default.
        view.setTint(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[] {1, 2, 3}), PorterDuff.Mode.SRC_IN);
        assertEquals(srcIn(3), view.getColorFilter());
        view.setPressed(true);
        assertEquals(srcIn(2), view.getColorFilter());
        view.setEnabled(false);
        // A view that is disabled while still pressed gives 1, because the disabled set is checked
        // first.
        assertEquals(srcIn(1), view.getColorFilter());
    }

    // setTint(null, ...) clears the filter.
    @Test
    public void nullTintClears() {
        TintableImageView view = tinted();
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    // A panel hides through its fade, started once, and ends GONE.
    @Test
    public void panelFadesOutOnce() {
        ShadowChoreographer.setPaused(true);
        SlidingPanel panel = panel();
        panel.setVisibility(View.GONE);
        frames(30);
        // 30 frames is 480 ms, so the fade is under way; its start time shows whether the second
        // GONE restarts it.
        long started = panel.getAnimation().getStartTime();
        panel.setVisibility(View.GONE);
        frames(5);
        assertEquals(started, panel.getAnimation().getStartTime());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 95 frames in all is 1520 ms, past the 1000 ms duration, so the fade has ended.
        frames(60);
        assertEquals(View.GONE, panel.getVisibility());
    }

    // Visibility comes back after a state save (parcelled) and restore; a hide under way is kept as GONE.
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void panelVisibilityRestored() {
        panel().setVisibility(View.GONE);
        SparseArray state = new SparseArray<>();
        // No frames run before this save, so it captures the hide while it is still under way.
        root.saveHierarchyState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray(state);
        parcel.setDataPosition(0);
        root.removeAllViews();
        SlidingPanel restored = panel();
        root.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        assertEquals(View.GONE, restored.getVisibility());
    }
}
