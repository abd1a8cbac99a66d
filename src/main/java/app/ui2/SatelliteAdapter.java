package app.ui2;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.gnss.GnssDecoder;
import app.gnss.SatelliteEntry;
import app.gnss.SatelliteSummary;

/**
 * The satellite list of the main screen: one row per system group (GPS/QZSS/SBAS, GLONASS,
 * Galileo, BeiDou) with its used/tracked/visible counts, each count in its colour (spans[row][1]
 * used, [3] tracked, [2] visible).
 */
public final class SatelliteAdapter extends BaseAdapter {
    public static final String[] GROUP_NAMES = {"GPS", "GLO", "GAL", "BDS"};
    public GnssDecoder decoder;
    public SatelliteSummary summary;
    public ForegroundColorSpan[][] spans;
    public SpannableStringBuilder builder;
    public int[] usedCounts;
    public int[] visibleCounts;
    public int[] trackedCounts;
    public LayoutInflater inflater;

    // Decoder constellation -> row: 0 GPS, 1 SBAS and 5 QZSS join GPS; 6 GLONASS; 2 Galileo;
    // 3 BeiDou; anything else (NavIC) has no row.
    public static int groupOf(int constellation) {
        switch (constellation) {
            case 0:
            case 1:
            case 5:
                return 0;
            case 6:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    // Tracked by its flag (NAV-SAT) or by its signal state (4 tracked, 7 carrier locked; GSV).
    public static boolean isTracked(SatelliteEntry sat) {
        return sat.tracked || sat.state >= 4;
    }

    // Copies the decoder's list and recounts every group; elevationMask limits "visible".
    public final void update(GnssDecoder source, float elevationMask) {
        decoder.reset();
        for (int i = 0; i < source.satelliteCount; i++) {
            SatelliteEntry sat = source.getSatellite(i);
            if (sat == null) {
                break;
            }
            SatelliteEntry copy = new SatelliteEntry();
            copy.copyFrom(sat);
            decoder.entries.add(copy);
            decoder.satelliteCount++;
        }
        for (int g = 0; g < 4; g++) {
            usedCounts[g] = 0;
            visibleCounts[g] = 0;
            trackedCounts[g] = 0;
        }
        for (int i = 0; i < decoder.satelliteCount; i++) {
            SatelliteEntry sat = decoder.getSatellite(i);
            int g = groupOf(sat.constellation);
            if (g < 0) {
                continue;
            }
            if (sat.usable) {
                usedCounts[g]++;
            }
            if (isTracked(sat)) {
                trackedCounts[g]++;
            }
            if (sat.visible && sat.elevation >= elevationMask) {
                visibleCounts[g]++;
            }
        }
        summary.update(decoder, elevationMask);
        notifyDataSetChanged();
    }

    public final void clear() {
        decoder.reset();
        for (int g = 0; g < 4; g++) {
            usedCounts[g] = 0;
            visibleCounts[g] = 0;
            trackedCounts[g] = 0;
        }
        notifyDataSetChanged();
    }

    // The row text "GPS 8/10/12": used (spans[row][1]), tracked (spans[row][3]) and visible above
    // the mask (spans[row][2]), each number in its own colour.
    public final CharSequence rowText(int group) {
        builder.clear();
        builder.clearSpans();
        builder.append(GROUP_NAMES[group]).append(' ');
        append(Integer.toString(usedCounts[group]), spans[group][1]);
        builder.append('/');
        append(Integer.toString(trackedCounts[group]), spans[group][3]);
        builder.append('/');
        append(Integer.toString(visibleCounts[group]), spans[group][2]);
        return new SpannableStringBuilder(builder);
    }

    private void append(String text, ForegroundColorSpan span) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int getCount() {
        return decoder.satelliteCount > 0 ? 4 : 0;
    }

    @Override
    public Object getItem(int position) {
        return GROUP_NAMES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(rowText(position));
        return row;
    }
}
