/*
 * Compares the current GNSS fix with two fixed reference points on an osmdroid map.
 * updateDistances stores the distance from each reference point to the fix and moves currentPos to
 * that fix. draw prints both distances near the bottom in a rotated text block and draws a line
 * from each reference point to the current position. draw reads the arrays and currentPos that
 * updateDistances writes, so the two must be called in that order for the values to match.
 */
package app.geo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.api.IGeoPoint;

import org.osmdroid.views.overlay.Overlay;

public final class DistanceOverlay extends Overlay {
    public GeoPoint currentPos;
    public float density;
    /**
     * Filled by distanceBetween; only slot 0, the distance in metres, is shown.
     */
    public float[] distance1;
    public float[] distance2;
    /**
     * Both from and to must be GeoPoint instances, because updateDistances casts them.
     */
    public IGeoPoint from;
    public Paint paint;
    public float rotation;
    public IGeoPoint to;
    /**
     * The four screen points are allocated on the first draw and reused on every later frame.
     */
    public Point fromScreen;
    public Point toScreen;
    public Point fromScreenAlt;
    public Point toScreenAlt;

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        float scale = density;
        // Three decimals in the default locale; for example 12.3456 m prints as Dist1=12.346.
        String firstText = String.format("Dist1=%.3f", Float.valueOf(distance1[0]));
        paint.setTextSize(25f * scale);
        Rect rect = new Rect();
        paint.getTextBounds(firstText, 0, 1, rect);
        int canvasHeight = canvas.getHeight();
        float margin = 20f * scale;
        int textHeight = rect.height();
        float bottom = (float) canvasHeight - (float) textHeight;
        int baseline = (int) (bottom - margin);
        canvas.save();
        float angle = rotation;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The labels turn about the canvas centre; the restore below keeps the lines in map
        // coordinates.
        canvas.rotate(angle, (float) (width / 2), (float) (height / 2));
        paint.setColor(-16548093);
        float x = (int) (8f * scale);
        float y = (float) baseline;
        canvas.drawText(firstText, x, y, paint);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(firstText, x, y, paint);
        int lineHeight = rect.height();
        // The second label sits one text height plus 3·density above the first.
        int secondBaseline = (int) (y - (3f * scale + (float) lineHeight));
        paint.setStyle(Paint.Style.FILL);
        String secondText = String.format("Dist2=%.3f", Float.valueOf(distance2[0]));
        paint.setColor(-8453274);
        float secondY = (float) secondBaseline;
        canvas.drawText(secondText, x, secondY, paint);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(secondText, x, secondY, paint);
        canvas.restore();
        // Checking only fromScreen is enough because all four points are created together.
        if (fromScreen == null) {
            fromScreen = new Point();
            toScreen = new Point();
            fromScreenAlt = new Point();
            toScreenAlt = new Point();
        }
        paint.setStrokeWidth(scale * 2f);
        paint.setColor(-12517568);
        // The first line runs from from to the current position and uses the width set just above.
        mapView.getProjection().toPixels(from, fromScreen);
        Projection projection = mapView.getProjection();
        projection.toPixels(currentPos, toScreen);
        float fromX = fromScreen.x;
        float fromY = fromScreen.y;
        float toX = toScreen.x;
        float toY = toScreen.y;
        canvas.drawLine(fromX, fromY, toX, toY, paint);
        paint.setColor(Color.MAGENTA);
        // The second, magenta line runs from to to the current position.
        mapView.getProjection().toPixels(to, fromScreenAlt);
        mapView.getProjection().toPixels(currentPos, toScreenAlt);
        float altFromX = fromScreenAlt.x;
        float altFromY = fromScreenAlt.y;
        float altToX = toScreenAlt.x;
        float altToY = toScreenAlt.y;
        canvas.drawLine(altFromX, altFromY, altToX, altToY, paint);
    }

    public final void updateDistances(Location location) {
        IGeoPoint start = from;
        // The cast throws ClassCastException if from holds any other IGeoPoint type.
        double startLatitude = ((GeoPoint) start).getLatitude();
        double startLongitude = ((GeoPoint) start).getLongitude();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Only slot 0 of each array is read by draw; with larger arrays distanceBetween also
        // writes bearings.
        Location.distanceBetween(startLatitude, startLongitude, latitude, longitude, distance1);
        IGeoPoint end = to;
        double endLatitude = ((GeoPoint) end).getLatitude();
        double endLongitude = ((GeoPoint) end).getLongitude();
        double latitude2 = location.getLatitude();
        double longitude2 = location.getLongitude();
        Location.distanceBetween(endLatitude, endLongitude, latitude2, longitude2, distance2);
        double currentLatitude = location.getLatitude();
        currentPos.setLatitude(currentLatitude);
        double currentLongitude = location.getLongitude();
        currentPos.setLongitude(currentLongitude);
    }
}
