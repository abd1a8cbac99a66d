package jp.garmerix.drgps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The satellite list inside the main screen's ScrollView. It measures to the full height of all
 * its rows, so the outer ScrollView scrolls it instead of the list scrolling itself.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec holds makes ListView measure every row.
        int fullHeight = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeight);
    }
}
