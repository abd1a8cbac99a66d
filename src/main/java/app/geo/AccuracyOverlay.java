/*
 * Shows how far the current GNSS fix is from a fixed target point on an osmdroid map.
 * updateFromLocation takes each fix and works out three values into distances: the distance, the
 * bearing and the height difference. It also projects the target and the current position to
 * screen points and picks a distance band, which sets the circle scale and, with autoZoom, the map
 * zoom around the target. draw only reads this shared state to print the numbers in a rotated text
 * block and to draw the connecting line and two rings around the target. updateFromLocation must
 * therefore have run at least once before the first draw.
 */
package app.geo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import app.audio.BeepPlayer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.util.BoundingBox;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.views.overlay.Overlay;

public final class AccuracyOverlay extends Overlay {
    public GeoPoint currentPos;
    /**
     * Created on the first updateFromLocation together with currentScreen and refilled in place on
     * every later call.
     */
    public Point targetScreen;
    public Point currentScreen;
    public GeoPoint target;
    /**
     * Reference height: the fix altitude minus this value and the antenna height becomes
     * distances[2].
     */
    public double altitudeRef;
    public boolean autoZoom;
    /**
     * -1 means no band has been seen yet, so the first fix can never trigger the wider zoom box.
     */
    public int lastZone;
    public BeepPlayer toneBeeper;
    /**
     * Circle size value of the latest distance band; draw multiplies it by 0.01 and 0.03 to get
     * the two ring radii in metres.
     */
    public double scale;
    public float rotation;
    public float density;
    /**
     * Needs at least three slots: [0] distance in metres, [1] initial bearing in degrees, [2]
     * height difference.
     */
    public float[] distances;
    public Paint paint;
    /**
     * Reused by the shrink loop and to space the second detail line above the first.
     */
    public Rect textBounds;

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        float textScale = density;
        Object[] distanceArgs = new Object[1];
        distanceArgs[0] = distances[0];
        // String.format uses the default locale, so the decimal separator can be a comma; for
        // example 1.23456 becomes "1.235".
        String distanceText = String.format("%.3f", distanceArgs);
        paint.setTextSize(50f * textScale);
        Rect rect = new Rect();
        // Only the first character is measured, so the bottom margin follows that glyph's height,
        // not the whole string.
        paint.getTextBounds(distanceText, 0, 1, rect);
        int canvasHeight = canvas.getHeight();
        float margin = 20f * textScale;
        int textHeight = rect.height();
        float bottom = (float) canvasHeight - (float) textHeight;
        int baseline = (int) (bottom - margin);
        canvas.save();
        float angle = rotation;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The text block is turned about the canvas centre; the canvas is restored before the line
        // and circles, so those stay in map coordinates.
        canvas.rotate(angle, (float) (width / 2), (float) (height / 2));
        paint.setColor(Color.DKGRAY);
        float x = (int) (8f * textScale);
        float y = (float) baseline;
        // Each text is painted twice, filled and then with a one-pixel white stroke, which gives
        // it an outline over any map tile.
        canvas.drawText(distanceText, x, y, paint);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(distanceText, x, y, paint);
        float textWidth = paint.measureText(distanceText);
        float smallSize = 25f * textScale;
        // The detail column starts right of the large number, after a gap equal to the small text
        // size.
        int detailX = (int) (textWidth + smallSize + x);
        paint.setColor(Color.BLACK);
        paint.setTextSize(smallSize);
        paint.setStyle(Paint.Style.FILL);
        // dy is distance times the sine of the bearing; for 2 m at 30° this prints dy=1.000 and
        // a=30.00°.
        String offsetText = String.format("dy=%8.3f a=%.2f°", Double.valueOf(Math.sin(Math.toRadians((double) distances[1])) * (double) distances[0]), Float.valueOf(distances[1]));
        // shrink the text until it fits into the map width
        while(true) {
            paint.getTextBounds(offsetText, 0, offsetText.length(), textBounds);
            if (textBounds.width() + detailX <= mapView.getWidth()) {
                break;
            }
            double textSize = (double) paint.getTextSize();
            // Each pass cuts the size by 10% until the offset text plus its left start fits inside
            // the map width.
            paint.setTextSize((float) (textSize * 0.9d));
        }
        float detailLeft = (float) detailX;
        canvas.drawText(offsetText, detailLeft, y, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.WHITE);
        canvas.drawText(offsetText, detailLeft, y, paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        float boundsHeight = (float) textBounds.height();
        float lineGap = textScale * 2f;
        Object[] deltaArgs = new Object[2];
        // dx is distance times the cosine of the bearing; 2 m at 30° gives 1.732, and dh is
        // distances[2] as set in updateFromLocation.
        deltaArgs[0] = Math.cos(Math.toRadians((double) distances[1])) * (double) distances[0];
        deltaArgs[1] = distances[2];
        String deltaText = String.format("dx=%8.3f dh=%.3f", deltaArgs);
        // The second line sits above the first, by the measured height of the offset text plus a
        // gap of twice the density.
        float deltaY = (int) (y - (boundsHeight + lineGap));
        canvas.drawText(deltaText, detailLeft, deltaY, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(deltaText, detailLeft, deltaY, paint);
        canvas.restore();
        // The paint is still in stroke style here, so the line and both circles come out as
        // outlines of width 2·density.
        paint.setStrokeWidth(lineGap);
        paint.setColor(-12517568);
        float targetX = targetScreen.x;
        float targetY = targetScreen.y;
        float currentX = currentScreen.x;
        float currentY = currentScreen.y;
        canvas.drawLine(targetX, targetY, currentX, currentY, paint);
        double targetLatitude = target.getLatitude();
        double zoomLevel = mapView.getZoomLevelDouble();
        // Meters per pixel shrink with cos(latitude), so at 60° they are half the equator value
        // for the same zoom.
        // ground resolution at the target's latitude, inverted to pixels per meter
        double metersPerPixel = TileSystem.GroundResolution(targetLatitude, zoomLevel);
        // Example: at 0.01 metres per pixel this gives 100 pixels per metre.
        double pixelsPerMeter = (float) (1.0F / metersPerPixel);
        // With scale 10, the band for 0.2 to 1 m, the inner ring is 0.1 m and the outer ring 0.3
        // m; at 100 px/m that is 10 and 30 pixels.
        float innerRadius = (float) (scale * 0.01d * pixelsPerMeter);
        paint.setColor(570490879);
        canvas.drawCircle(targetScreen.x, targetScreen.y, innerRadius, paint);
        float outerRadius = (float) (scale * 0.03d * pixelsPerMeter);
        paint.setColor(285234687);
        canvas.drawCircle(targetScreen.x, targetScreen.y, outerRadius, paint);
    }

    public final void updateFromLocation(MapView mapView, Location location, double antennaHeight) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        GeoPoint targetPoint = target;
        // distanceBetween fills [0] with the distance and [1] with the initial bearing, and with
        // three slots it also puts the final bearing into [2], which the next line overwrites.
        Location.distanceBetween(
                latitude,
                longitude,
                targetPoint.getLatitude(),
                targetPoint.getLongitude(),
                distances
        );
        // Example: altitude 101.8 with reference 100 and antenna height 1.6 gives dh 0.2.
        distances[2] = (float) (location.getAltitude() - altitudeRef - antennaHeight);
        double currentLatitude = location.getLatitude();
        currentPos.setLatitude(currentLatitude);
        double currentLongitude = location.getLongitude();
        currentPos.setLongitude(currentLongitude);
        // Beeps only while the reported accuracy is under 0.1 m, passing the distance in
        // millimetres, so 0.045 m gives level 45; otherwise the tone is stopped.
        if (location.getAccuracy() < 0.1) {
            toneBeeper.beepForLevel((int) (distances[0] * 1000.0F));
        } else {
            toneBeeper.tone.stopTone();
        }
        if (targetScreen == null) {
            targetScreen = new Point();
            currentScreen = new Point();
        }
        Projection projection = mapView.getProjection();
        // Projection happens here, so the screen points match the map state at fix time, not at
        // draw time.
        projection.toPixels(target, targetScreen);
        Projection currentProjection = mapView.getProjection();
        currentProjection.toPixels(currentPos, currentScreen);
        float distance = distances[0];
        double meters = distance;
        float zoomFactor = 1.0F;
        double radius = 1d;
        // Zone 2 with radius 1 is the starting value; both bands up to 0.1 m keep radius 1, and
        // the 0.1 to 0.2 m band keeps zone 2 but raises the radius to 2. Example: 1.5 m falls into
        // zone 4 with radius 20.
        int zone = 2;
        // distance band and the circle radius shown for it
        if (meters <= 0.07d) {
            zone = 0;
        } else if (meters > 0.07d && meters <= 0.1d) {
            zone = 1;
        } else if (meters > 0.1d && meters <= 0.2d) {
            radius = 2d;
        } else if (meters > 0.2d && distance <= 1.0F) {
            zone = 3;
            radius = 10d;
        } else if (distance > 1.0F && distance <= 2.0F) {
            zone = 4;
            radius = 20d;
        } else if (distance > 2.0F && distance <= 5.0F) {
            zone = 5;
            radius = 50d;
        } else if (distance > 5.0F && distance <= 10.0F) {
            zone = 6;
            radius = 100d;
        } else if (distance > 10.0F && distance <= 15.0F) {
            zone = 7;
            radius = 150d;
        } else if (distance > 15.0F && distance <= 20.0F) {
            zone = 8;
            radius = 200d;
        } else if (distance > 20.0F && distance <= 50.0F) {
            zone = 9;
            radius = 500d;
        } else {
            // Every distance past 50 m uses radius 2000; only the zone number still tells the
            // three far bands apart.
            radius = 2000d;
            if (distance > 50.0F && distance <= 200.0F) {
                zone = 10;
            } else if (distance > 200.0F && distance <= 2000.0F) {
                zone = 11;
            } else {
                zone = 12;
            }
        }
        int previousZone = lastZone;
        // Moving outward into a higher band triples the box, so going from zone 3 to zone 4 zooms
        // out further; staying in a band or moving inward keeps factor 1.
        if (previousZone != -1 && zone > previousZone) {
            zoomFactor = 3.0F;
        }
        lastZone = zone;
        if (autoZoom) {
            // zoom to a box around the target, sized by the current distance
            double targetLat = targetPoint.getLatitude();
            double factor = zoomFactor;
            double targetLon = targetPoint.getLongitude();
            // The longitude step per metre is divided by cos(latitude), so the east-west
            // half-width grows toward the poles.
            double degreesPerMeter = 57.29577951308232d / (Math.cos(targetLat / 180d * 3.141592653589793d) * 6.37815E6d);
            double offset = distances[0];
            double southLat = targetPoint.getLatitude();
            double westLon = targetPoint.getLongitude() - 57.29577951308232d / (Math.cos(southLat / 180d * 3.141592653589793d) * 6.37815E6d) * distances[0] * factor;
            // North and south are the target latitude plus and minus the distance times a fixed
            // multiplier and factor; east and west are the longitude plus and minus the cos-scaled
            // step, so the box stays centred on the target.
            mapView.zoomToBoundingBox(new BoundingBox(meters * 8.983134531656096E-6d * factor + targetLat, targetLon + degreesPerMeter * offset * factor,
                    southLat - offset * 8.983134531656096E-6d * factor, westLon), false);
        }
        // Set last; draw reads it for the ring radii.
        scale = radius;
    }
}
