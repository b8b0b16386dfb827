/*
 * Checks how the LocalHelper database stores and reads graph records, how GraphModel reads its
 * payload bytes, and how DayAxisValueFormatter labels chart x positions for each tab. The static
 * helpers build records whose first byte is the event type and fetch the helper through App's
 * context. They also sort returned timestamps, so assertions compare values and not row order. The
 * exact-list assertions only hold if the tables start each test empty.
 */
package com.soldazo.nitelog;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.soldazo.nitelog.custom.DayAxisValueFormatter;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.model.PairedDevicesModel;
import com.soldazo.nitelog.utils.App;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the local records (LocalHelper, GraphModel) and of the chart's x-axis labels. */
public class DataRulesTest extends AppTestBase {

    /**
     * Event type of almost every record; the range test adds one record of TYPE + 1 that the type
     * filter must drop.
     */
    private static final int TYPE = 3;

    /**
     * Byte 0 repeats the type and bytes 1 to 7 are 0 to 6, so the first test can compare the whole
     * array after a round trip through the database.
     */
    private static GraphModel record(int type, long time, String deviceId) {
        return new GraphModel(new byte[]{(byte) type, 0, 1, 2, 3, 4, 5, 6}, type, time, deviceId);
    }

    /**
     * Each call asks getInstance again, so all tests work on whatever helper it returns for the
     * app context.
     */
    private static LocalHelper db() {
        return LocalHelper.getInstance(App.getContext());
    }

    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * The queries promise no order, so timestamps are sorted first; rows stored as 5000, 9000,
     * 7000 compare as [5000, 7000, 9000].
     */
    private static List<Long> times(List<GraphModel> models) {
        List<Long> times = new ArrayList<>();
        for (GraphModel model : models) times.add(model.getEventDateTimestampMs());
        Collections.sort(times);
        return times;
    }

    @Test
    public void storedRecordsKeepTheirBytesTimeAndTheGivenDevice() {
        // storeGraphData files both records under the id passed to it, "Z1-A", not the "other" set
        // on each model.
        db().storeGraphData(new LinkedList<>(Arrays.asList(record(TYPE, 1000, "other"), record(TYPE, 2000, "other"))), "Z1-A");
        // storeServerData keeps each model's own device id.
        db().storeServerData(new LinkedList<>(Arrays.asList(record(TYPE, 3000, "Z1-B"))));

        List<GraphModel> all = db().getGraphData();
        // The no-argument read returns the rows of both store calls together.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), times(all));
        // The second argument is an inclusive lower time bound: 2000 keeps only the 2000 row, and
        // 1000 keeps both.
        assertEquals(Arrays.asList(2000L), times(db().getGraphData("Z1-A", 2000)));
        assertEquals(Arrays.asList(1000L, 2000L), times(db().getGraphData("Z1-A", 1000)));
        // No row is filed under "other", which shows that the id given to storeGraphData replaced
        // the models' own.
        assertEquals(0, db().getGraphData("other", 0).size());
        GraphModel stored = db().getGraphData("Z1-B", 0).get(0);
        assertEquals("Z1-B", stored.getDeviceId());
        assertEquals(TYPE, stored.getEventType());
        assertArrayEquals(new byte[]{TYPE, 0, 1, 2, 3, 4, 5, 6}, stored.getBytesArray());
    }

    @Test
    @Config(qualifiers = "ar")
    public void recordsOfADeviceAreFoundWhenThePhoneWritesArabicDigits() {
        db().storeServerData(new LinkedList<>(Arrays.asList(record(TYPE, 1000, "Z1-A"), record(TYPE, 2000, "Z1-A"))));

        assertEquals(Arrays.asList(2000L), times(db().getGraphData("Z1-A", 1500)));
    }

    @Test
    public void newestRowOfADevice() {
        db().storeServerData(new LinkedList<>(Arrays.asList(record(TYPE, 5000, "Z1-A"), record(TYPE, 9000, "Z1-A"),
                record(TYPE, 7000, "Z1-A"), record(TYPE, 20000, "Z1-B"))));

        // The newest row is chosen by timestamp, not insertion order: 9000 was stored before 7000.
        // Z1-B's 20000 is ignored.
        assertEquals(9000, db().getLatestDateTimeByDeviceId("Z1-A").getEventDateTimestampMs());
        assertEquals(9000, db().getServerDateByDeviceId("Z1-A"));
        // For an unknown device, one lookup gives null and the other gives 0.
        assertNull(db().getLatestDateTimeByDeviceId("Z1-C"));
        assertEquals(0, db().getServerDateByDeviceId("Z1-C"));
    }

    @Test
    public void twoDateRangeIncludesBothEndsOfOneTypeFromEveryDevice() {
        db().storeServerData(new LinkedList<>(Arrays.asList(record(TYPE, 999, "Z1-A"), record(TYPE, 1000, "Z1-A"),
                record(TYPE, 1500, "Z1-B"), record(TYPE + 1, 1500, "Z1-A"), record(TYPE, 2000, "Z1-A"), record(TYPE, 2001, "Z1-A"))));

        // Both ends are inclusive: 999 and 2001 fall out, and 1000 and 2000 stay. The 1500 from
        // Z1-B is kept because the range ignores the device, while the TYPE + 1 row at 1500 is
        // dropped, so 1500 appears once.
        assertEquals(Arrays.asList(1000L, 1500L, 2000L), times(db().getDataBasedOnTwoDatesFromServer(at(1000), at(2000), TYPE)));
    }

    @Test
    public void distinctDeviceIdsAndClearing() {
        db().storeServerData(new LinkedList<>(Arrays.asList(record(TYPE, 1, "Z1-A"), record(TYPE, 2, "Z1-B"),
                record(TYPE, 3, "Z1-A"), record(TYPE, 4, "Z1-C"))));
        db().storePairedDevicesList(new ArrayList<>(Arrays.asList(new PairedDevicesModel("00:11", "Z1 one"))));

        ArrayList<String> ids = db().getGraphDistinctDeviceIdCache();
        // Sorted because the distinct list's order is not asserted; Z1-A, stored twice, appears
        // once.
        Collections.sort(ids);
        assertEquals(Arrays.asList("Z1-A", "Z1-B", "Z1-C"), ids);

        // Clearing with a list removes only those devices' rows, leaving Z1-B.
        db().clearServerDataBase(new ArrayList<>(Arrays.asList("Z1-A", "Z1-C")));
        assertEquals(Arrays.asList("Z1-B"), db().getGraphDistinctDeviceIdCache());

        // The no-argument clear empties the server records but leaves the paired device list.
        // clearAllDbTables below empties that too.
        db().clearServerDataBase();
        assertTrue(db().getGraphData().isEmpty());
        assertEquals(1, db().getPairedDevices().size());

        db().clearAllDbTables();
        assertTrue(db().getPairedDevices().isEmpty());
    }

    @Test
    public void graphModelReadsBytesTwoToSevenUnsigned() {
        byte[] bytes = {9, 9, -56, 0, 127, -128, -1, 1};
        // Bytes 0 and 1 are skipped, and bytes 2 to 7 are read unsigned: -56 becomes 200, -128
        // becomes 128, -1 becomes 255.
        assertArrayEquals(new int[]{200, 0, 127, 128, 255, 1}, new GraphModel(bytes, 1, 0, "Z1").getDataArray());
    }

    private static DayAxisValueFormatter axis(String tab, int dayStartHour, ArrayList<String> sDates, List<Date> dates) {
        // Passes no chart; every label asserted below is produced without one.
        return new DayAxisValueFormatter((BarLineChartBase<?>) null, tab, dayStartHour, sDates, dates);
    }

    @Test
    public void axisLabelsOfTheDayMonthAndOtherViews() {
        DayAxisValueFormatter day = axis("day", 18, new ArrayList<String>(), new ArrayList<Date>());
        // On the day tab the label is the hour dayStartHour plus the whole part of x, wrapped at
        // 24, in 12-hour form. For example, 2.7 gives 18 + 2 = 20, so "8 PM"; 6 gives 24, so "12
        // AM"; 17 gives 35, so "11 AM".
        assertEquals("6 PM", day.getFormattedValue(0));
        assertEquals("8 PM", day.getFormattedValue(2.7f));
        assertEquals("12 AM", day.getFormattedValue(6));
        assertEquals("11 AM", day.getFormattedValue(17));
        assertEquals("12 PM", day.getFormattedValue(18));
        assertEquals("5 PM", day.getFormattedValue(23));
        // Position 24 is past the last hour and gets an empty label.
        assertEquals("", day.getFormattedValue(24));

        DayAxisValueFormatter midnight = axis("day", 0, new ArrayList<String>(), new ArrayList<Date>());
        assertEquals("12 AM", midnight.getFormattedValue(0));
        assertEquals("11 PM", midnight.getFormattedValue(23));

        DayAxisValueFormatter month = axis("month", 18, new ArrayList<>(Arrays.asList("05-Mar-2024", "06-Mar-2024")), null);
        // On the month tab the label is the day part of the sDates entry at x; index 2, past the
        // end, gives "".
        assertEquals("06", month.getFormattedValue(1));
        assertEquals("", month.getFormattedValue(2));

        List<Date> dates = Arrays.asList(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(),
                new GregorianCalendar(2024, Calendar.APRIL, 1).getTime());
        DayAxisValueFormatter week = axis("week", 18, null, dates);
        // On the week tab the label is the Date at x written as day and short month; past the end
        // it is "".
        assertEquals("05 Mar", week.getFormattedValue(0));
        assertEquals("01 Apr", week.getFormattedValue(1));
        assertEquals("", week.getFormattedValue(2));
    }
}
