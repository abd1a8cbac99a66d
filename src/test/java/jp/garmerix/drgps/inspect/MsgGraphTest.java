/*
 * Checks that MsgGraph draws the newest samples once more have been added than fit its width, by
 * collecting the yellow lines its onDraw sends to a canvas.
 */
package jp.garmerix.drgps.inspect;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgGraphTest {

    // Past a full span the graph shows the newest samples, not the oldest again.
    @Test
    public void drawsTheSamplesPastTheLastFullSpan() {
        MsgGraph graph = new MsgGraph(RuntimeEnvironment.getApplication(), null);
        // Called directly, because the view is never laid out.
        graph.onSizeChanged(1220, 150, 0, 0);
        // 650 samples: the first 600 at rate 1 and the last 50 at rate 9.
        for (int i = 0; i < 650; i++) {
            graph.sample.add((byte) (i < 600 ? 1 : 9));
        }
        List<float[]> lines = new ArrayList<>();
        graph.onDraw(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                // Only lines drawn with yellow paint are kept.
                if (paint.getColor() == Color.YELLOW) {
                    lines.add(new float[] {x0, y0, x1, y1});
                }
            }
        });
        assertEquals(49, lines.size());
        // height 150, 15 rows of 10 px: rate 9 is drawn at y 60; the step is 1220 / 305 = 4 px
        for (float[] line : lines) {
            assertEquals(60f, line[1], 0f);
            assertEquals(60f, line[3], 0f);
        }
        // The last kept line starts 48 steps of 4 px from the left, at x = 192.
        assertEquals(48 * 4f, lines.get(48)[0], 0f);
    }
}
