/*
 * Checks ResourceHelper's semidynamic correction and its file copy. create returns null until a
 * parameter file exists in the data directory. With one present, computeShift interpolates the
 * four surrounding nodes for dates inside that parameter year, and reports false for dates in
 * other years or for points without nodes. load copies a URI to a file while reporting progress
 * and completion.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.FileScanner;
import app.util.Converter;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {
    /**
     * Midnight of the given date in Tokyo time. clear() drops the current time of day, and month
     * takes Calendar's zero-based constants.
     */
    static long tokyo(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.clear();
        cal.set(year, month, day);
        return cal.getTimeInMillis();
    }

    @Test
    public void shiftInterpolatedOnTheMeshOfTheParameterYear() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No parameter file has been written yet.
        assertNull(ResourceHelper.create(context));
        // The four nodes around 36.05N 140.1E: dB grows eastwards, dL northwards
        Converter.writeFile(FileScanner.getDataDirectory(context) + "SemiDyna2024.par",
                "JGD2011 semidynamic correction parameter\r\nVersion 1.0.0\r\n"
                + "MeshCode dB(sec)  dL(sec) dH(m)\r\n"
                + "54400000   0.00000   0.00000   0.05000\r\n"
                + "54400100   1.00000   0.00000   0.05000\r\n"
                + "54401000   0.00000   1.00000   0.05000\r\n"
                + "54401100   1.00000   1.00000   0.05000\r\n");
        ResourceHelper helper = ResourceHelper.create(context);

        SemidynamicShift shift = new SemidynamicShift();
        assertTrue(helper.computeShift(36.05, 140.1, tokyo(2024, Calendar.JUNE, 1), shift));
        // Results are scaled by 100000: dH of 0.05 m gives 5000. So dB interpolates to 0.8 sec
        // along its eastward ramp, and dL to 0.6 sec along its northward one.
        assertEquals(80000.0, shift.latitude, 1e-3);
        assertEquals(60000.0, shift.longitude, 1e-3);
        assertEquals(5000.0, shift.height, 1e-3);
        // April 2025 starts the next year's parameters, March 2024 belongs to the year before
        assertFalse(helper.computeShift(36.05, 140.1, tokyo(2025, Calendar.APRIL, 1), shift));
        assertFalse(helper.computeShift(36.05, 140.1, tokyo(2024, Calendar.MARCH, 31), shift));
        // A node outside the file
        assertFalse(helper.computeShift(36.1, 140.1, tokyo(2024, Calendar.JUNE, 1), shift));
    }

    @Test
    public void loadCopiesWithProgress() throws Exception {
        File source = File.createTempFile("src", ".bin");
        Converter.writeFile(source.getPath(), "0123456789");
        File target = new File(source.getPath() + ".out");
        // seen[0] keeps the last progress value, and seen[1] flags completion.
        final long[] seen = new long[2];
        ResourceHelper.load(source.toURI().toString(), target.getPath(), new ProgressListener() {
            public void onProgress(long progress, long max) { seen[0] = progress; }
            public void onError(String message) { }
            public void onComplete() { seen[1] = 1; }
        });
        // All ten bytes arrive, the final progress equals the size, and completion is reported.
        assertEquals(10, target.length());
        assertEquals(10, seen[0]);
        assertEquals(1, seen[1]);
    }
}
