/*
 * Exercises custom views on their own, without an activity. Each test builds a view on the
 * application context, gives it a size through layout or an explicit measure, drives it with touch
 * events, setters or its projection method, and then checks positions, the scroll offset or the
 * measured height.
 */
package jp.garmerix.drgps.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs make the measured size equal the given width and height before the view is
     * placed at the origin.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Sends one gesture at x 50: a down at y 180, moves at 140, 100 and 60, and an up at 20, each
     * 10 ms apart. The finger moves up, which asks the view to scroll its content down. Returns
     * the scroll offset that results.
     */
    private static int drag(LockableScrollView scroll) {
        long down = SystemClock.uptimeMillis();
        int[] ys = {180, 140, 100, 60, 20};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, 50, ys[i], 0);
            scroll.dispatchTouchEvent(event);
            event.recycle();
        }
        return scroll.getScrollY();
    }

    @Test
    public void lockedScrollViewIgnoresDragsButScrollsWhenUnlocked() {
        LockableScrollView scroll = new LockableScrollView(context, null);
        View content = new View(context);
        content.setMinimumHeight(2000); // a ScrollView measures its child by its minimum height
        scroll.addView(content);
        layout(scroll, 100, 200);

        // While locked, the same drag must leave the scroll offset at 0.
        scroll.setScrollingEnabled(false);
        assertEquals(0, drag(scroll));
        scroll.setScrollingEnabled(true);
        assertTrue(drag(scroll) > 0);
    }

    @Test
    public void levelBubbleAtTheClampedTiltStaysInsideTheRing() {
        LevelView level = new LevelView(context, null);
        layout(level, 200, 120);
        // Half of the 120 px height less 3 gives a ring radius of 57.
        double ring = 120 / 2.0 - 3;
        // The observer puts the bubble at centre + scale * 2 / 2 on both axes for tilts >= 2 deg.
        double reach = Math.hypot(level.scale, level.scale) + level.bubbleRadius;
        assertTrue(reach <= ring + 1e-9);
        assertTrue(reach >= ring - 1);
        // Before any tilt arrives, the bubble sits at the centre of the 200 by 120 view.
        assertEquals(100.0, level.bubbleX, 1e-9);
        assertEquals(60.0, level.bubbleY, 1e-9);
    }

    @Test
    public void skyPlotPutsNorthUpAndTheZenithInTheCentre() {
        SkyView sky = new SkyView(context, null);
        layout(sky, 224, 224); // plot radius 100 around (112, 112)
        PointF p = new PointF();
        // Azimuth first, then elevation. At elevation 90 the point is the centre; elevation 0 lies
        // on the plot radius of 100; north is up and east is to the right.
        sky.project(0, 90, p);
        assertEquals(112, p.x, 1e-3);
        assertEquals(112, p.y, 1e-3);
        sky.project(0, 0, p);
        assertEquals(112, p.x, 1e-3);
        assertEquals(12, p.y, 1e-3);
        sky.project(90, 0, p);
        assertEquals(212, p.x, 1e-3);
        assertEquals(112, p.y, 1e-3);
        // Elevation 45 lies halfway out, 50 px, so azimuth 180 (south) gives y = 112 + 50 = 162.
        sky.project(180, 45, p);
        assertEquals(112, p.x, 1e-3);
        assertEquals(162, p.y, 1e-3);
    }

    @Test
    public void rotatedSkyPlotPutsTheHeadingUp() {
        SkyView sky = new SkyView(context, null);
        layout(sky, 224, 224);
        // A heading of 90 with rotation on should put east at the top, at (112, 12).
        sky.setSensorData(90);
        sky.performClick(); // a tap switches rotate mode on
        PointF p = new PointF();
        sky.project(90, 0, p);
        assertEquals(112, p.x, 1e-3);
        assertEquals(12, p.y, 1e-3);
    }

    @Test
    public void nonScrollListMeasuresAllRows() {
        NonScrollListView list = new NonScrollListView(context, null);
        // With no dividers, the height is just the rows: 5 × 20 = 100.
        list.setDividerHeight(0);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 5; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 20));
                return row;
            }
        });
        // A ScrollView measures its child with an UNSPECIFIED height.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, list.getMeasuredHeight());
    }

    @Test
    public void barSegmentsShareMaxAndStopAtFull() {
        BarGraph bar = new BarGraph(context, null);
        bar.setMax(2048);
        // Width 200 and max 2048: 1024 ends segment 0 at 100. The -1 leaves segment 1 at 100, and
        // adding 512 ends segment 2 at (1024 + 512) / 2048 × 200 = 150.
        bar.setValue(1024, -1, 512, 0);
        assertEquals(100f, bar.segmentEnd(0, 200), 1e-3);
        assertEquals(100f, bar.segmentEnd(1, 200), 1e-3);
        assertEquals(150f, bar.segmentEnd(2, 200), 1e-3);
        // 3000 is more than the max of 2048, so the last segment stops at the full width of 200.
        bar.setValue(3000, 0, 0, 0);
        assertEquals(200f, bar.segmentEnd(3, 200), 1e-3);
    }
}
