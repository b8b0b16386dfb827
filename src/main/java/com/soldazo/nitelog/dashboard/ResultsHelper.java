/*
 * Turns event records fetched through LocalHelper into chart points and summary figures for a
 * dashboard. getDataForDateRange loads sleep, AH count and pressure records plus a treatment-start
 * record into instance lists, and decodes that treatment record into the settings fields.
 * getGraphData then cuts those lists into 24-hour windows with getDayData, builds one point series
 * and refreshes the sleep, AH and pressure summary fields read by the getters. Call order matters:
 * getGraphData works only on what the last getDataForDateRange or clearAllData left in the lists,
 * and the getters report the last getGraphData call. One shared instance is reached through
 * getInstance.
 */
package com.soldazo.nitelog.dashboard;

import android.graphics.PointF;
import android.util.Log;

import com.soldazo.nitelog.Settings;
import com.soldazo.nitelog.database.GraphModel;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.Z1Constant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton created lazily on the first getInstance call. Every caller shares the loaded lists and
 * summary fields, so one caller's load or graph call changes what another reads.
 */
public class ResultsHelper {
    private static ResultsHelper single_instance = null;
    /**
     * Default offset in hours, exposed only through getSleepStartOffset; getGraphData takes its
     * offset as a parameter rather than reading this field.
     */
    int sleepStartOffset = 3;
    /**
     * These record lists are replaced outright by getDataForDateRange and emptied by clearAllData;
     * getGraphData reads them but never modifies them.
     */
    ArrayList<GraphModel> graphListSleep = new ArrayList<>();
    ArrayList<GraphModel> graphListPressure = new ArrayList<>();
    ArrayList<GraphModel> graphListAhIndex = new ArrayList<>();
    ArrayList<GraphModel> graphListTreatmentStart = new ArrayList<>();
    /**
     * Static, so it outlives any one load. It is set from the treatment record's device id and
     * reset to empty when no treatment record is found.
     */
    protected static String deviceSerialNumber = "";

    /**
     * Event codes passed to LocalHelper to choose which record type each query returns.
     */
    private int sEventValPressure = Z1Constant.STAT_PRESSURE;
    private int sEventValAHCount = Z1Constant.APNEA_HYPOPNEA;
    private int sEventValSleep = Z1Constant.STAT_USAGE_BREATH;
    private int sEventValTreatment = Z1Constant.START_TREATMENT;

    /**
     * Binds the LocalHelper through App's context, so that context must already be available when
     * the first instance is created.
     */
    private ResultsHelper() {
        localHelper = LocalHelper.getInstance(App.getContext());
    }

    public static ResultsHelper getInstance() {
        if (single_instance == null) {
            single_instance = new ResultsHelper();
        }
        return single_instance;
    }

    public int getSleepStartOffset() {
        return sleepStartOffset;
    }

    /**
     * Like the other summary fields read by the getters, this is recomputed on every getGraphData
     * call and so describes the most recent graph; in day view it equals the day's total sleep
     * hours.
     */
    float sleepAvg = 0.0f;

    public float getSleepAverage() {
        return sleepAvg;
    }

    float sleepTotal = 0.0f;

    public float getSleepTotal() {
        return sleepTotal;
    }

    float pressureAvg = 0.f;

    public float getPressureAverage() {
        return pressureAvg;
    }

    float pressureMax = 0.f;

    public float getPressureMax() {
        return pressureMax;
    }

    float ahCountAvg = 0.f;

    public float getAHI() {
        return ahCountAvg;
    }

    float ahCountAvgMax = 0.f;

    public float getMaxAHI() {
        return ahCountAvgMax;
    }

    /**
     * Raw AH events summed over all windows of the last getGraphData call, before any division by
     * sleep hours.
     */
    float ahCountTotal = 0.f;

    public float getAHCount() {
        return ahCountTotal;
    }

    /**
     * Treatment settings decoded by getLatestTreatmentSettings; these initial values are also the
     * ones restored when no treatment record is found.
     */
    Settings.enumTreatmentType eTreatmentType = Settings.enumTreatmentType.eCPAP;
    Settings.enumBreathType eBreathType = Settings.enumBreathType.eZBreath1;
    int CPAPTreatmentPressure = 0;
    int APAPMaximumPressure = 0;
    int APAPMinimumPressure = 0;
    int RampTime = 0;
    int RampMinimumPressure = 0;

    public int getCPAPTreatmentPressure() {
        return CPAPTreatmentPressure;
    }

    public int getAPAPMaximumPressure() {
        return APAPMaximumPressure;
    }

    public int getAPAPMinimumPressure() {
        return APAPMinimumPressure;
    }

    public int getRampTime() {
        return RampTime;
    }

    public int getRampMinimumPressure() {
        return RampMinimumPressure;
    }

    public Settings.enumTreatmentType getTreatmentType() {
        return eTreatmentType;
    }

    public Settings.enumBreathType getBreathType() {
        return eBreathType;
    }

    private LocalHelper localHelper;

    /**
     * Empties the four record lists, so a following getGraphData yields zero-valued points and
     * summaries until data is loaded again; the treatment settings are left as they were.
     */
    public void clearAllData() {
        graphListSleep.clear();
        graphListAhIndex.clear();
        graphListPressure.clear();
        graphListTreatmentStart.clear();
    }

    public static String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * Loads every record needed to chart startDate through endDate and refreshes the treatment
     * settings; only the date fields of the two calendars are used, and their time of day is
     * discarded.
     */
    public void getDataForDateRange(Calendar startDate, Calendar endDate) {
        //- 1 Day with start date
        Calendar earlyStartDate = Calendar.getInstance();
        // Starting at midnight one day earlier covers windows whose start hour comes out negative:
        // a start hour of 1 with offset 3 opens the window at 22:00 of the previous day.
        earlyStartDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        earlyStartDate.add(Calendar.DATE, -1);

        //Use the last DAY of the last date, by adding 2 days.
        Calendar lateEndDate = Calendar.getInstance();
        lateEndDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // Ending at midnight two days later covers the last window, which runs 24 hours past its
        // start and so crosses into the next day: for an end date of the 10th with a window from
        // 19:00, records up to 19:00 on the 11th are needed, which is before the query end at
        // midnight of the 12th.
        lateEndDate.add(Calendar.DATE, 2);

        // The three lists must stay in matching order, because getGraphData pairs AH and pressure
        // records with sleep records by position.
        graphListSleep = localHelper.getDataBasedOnTwoDatesFromServer(earlyStartDate, lateEndDate, sEventValSleep);
        graphListAhIndex = localHelper.getDataBasedOnTwoDatesFromServer(earlyStartDate, lateEndDate, sEventValAHCount);
        graphListPressure = localHelper.getDataBasedOnTwoDatesFromServer(earlyStartDate, lateEndDate, sEventValPressure);
        // Treatment data is fetched with getLatestRecordFromServer using only the late end date,
        // not the range; getLatestTreatmentSettings then decodes the result.
        graphListTreatmentStart = localHelper.getLatestRecordFromServer(sEventValTreatment, lateEndDate);
        getLatestTreatmentSettings();
    }


    /**
     * Logs each record twice under tag: first its timestamp, with the month in Calendar's
     * zero-based numbering, then its first six data values under the same running index. The data
     * array needs at least six entries.
     */
    private void printDebug(String tag, ArrayList<GraphModel> listArg) {
        int count = 0;
        for (GraphModel thisItem : listArg) {
            Log.d(tag, String.format("%04d, %04d-%02d-%02d:%02d.%02d.%02d", count,
                    thisItem.getEventDateTimeCalendar().get(Calendar.YEAR),
                    thisItem.getEventDateTimeCalendar().get(Calendar.MONTH),
                    thisItem.getEventDateTimeCalendar().get(Calendar.DATE),
                    thisItem.getEventDateTimeCalendar().get(Calendar.HOUR_OF_DAY),
                    thisItem.getEventDateTimeCalendar().get(Calendar.MINUTE),
                    thisItem.getEventDateTimeCalendar().get(Calendar.SECOND)));
            Log.d(tag, String.format("%04d, %02d, %02d, %02d, %02d, %02d, %02d", count++,
                    thisItem.getDataArray()[0],
                    thisItem.getDataArray()[1],
                    thisItem.getDataArray()[2],
                    thisItem.getDataArray()[3],
                    thisItem.getDataArray()[4],
                    thisItem.getDataArray()[5]));
        }
    }

    /**
     * Decodes the treatment record into the settings fields. With no record, every field,
     * including the static serial number, falls back to the initial defaults, so settings from an
     * earlier load do not linger.
     */
    private void getLatestTreatmentSettings() {
        if (graphListTreatmentStart.isEmpty()) {
            eTreatmentType = Settings.enumTreatmentType.eCPAP;
            eBreathType = Settings.enumBreathType.eZBreath1;
            CPAPTreatmentPressure = 0;
            APAPMaximumPressure = 0;
            APAPMinimumPressure = 0;
            RampTime = 0;
            RampMinimumPressure = 0;
            deviceSerialNumber = "";
        } else {

            // Only the last element is used when the query returns several records.
            GraphModel treatmentData = graphListTreatmentStart.get
                    (graphListTreatmentStart.size() - 1);

            deviceSerialNumber = treatmentData.getDeviceId();

            // Fields start at byte offset 2 and the highest one read is offset 15, so the array
            // must hold at least 16 bytes or an ArrayIndexOutOfBoundsException is thrown.
            byte[] treatmentBytes = treatmentData.getBytesArray();
            int i = 2;
            // Only a value of exactly 1 selects APAP; 0 or any other value gives CPAP.
            if (treatmentBytes[i + 0] == 1) {
                eTreatmentType = Settings.enumTreatmentType.eAPAP;
            } else {
                eTreatmentType = Settings.enumTreatmentType.eCPAP;
            }

            // Unknown breath values keep the previous breath type
            switch (treatmentBytes[i + 1]) {
                case 0:
                    eBreathType = Settings.enumBreathType.eZBreath1;
                    break;
                case 1:
                    eBreathType = Settings.enumBreathType.eZBreath2;
                    break;
                case 2:
                    eBreathType = Settings.enumBreathType.eZBreath3;
                    break;
            }

            // Bytes 4 to 6 hold the CPAP pressure, APAP maximum and APAP minimum, each passed
            // through Alerts.interpretByteAsUnsigned because Java bytes are signed; bytes 7 to 13
            // are not read.
            CPAPTreatmentPressure = Alerts.interpretByteAsUnsigned(treatmentBytes[i + 2]);
            APAPMaximumPressure = Alerts.interpretByteAsUnsigned(treatmentBytes[i + 3]);
            APAPMinimumPressure = Alerts.interpretByteAsUnsigned(treatmentBytes[i + 4]);
            // Ramp time and ramp minimum pressure come from bytes 14 and 15.
            RampTime = Alerts.interpretByteAsUnsigned(treatmentBytes[i + 12]);
            RampMinimumPressure = Alerts.interpretByteAsUnsigned(treatmentBytes[i + 13]);
        }

    }

    /**
     * Returns the records of inList whose timestamps fall strictly inside a 24-hour window that
     * starts at midnight of neededDay plus (sleepStartTime24Hr minus startOffset) hours. A record
     * stamped exactly on either boundary is left out, and inList's order is kept.
     */
    private static ArrayList<GraphModel> getDayData(
            ArrayList<GraphModel> inList,
            Calendar neededDay,
            double sleepStartTime24Hr,
            double startOffset) {
        Calendar startIncludeTime = Calendar.getInstance();
        startIncludeTime.set(neededDay.get(Calendar.YEAR),
                neededDay.get(Calendar.MONTH),
                neededDay.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        // The cast truncates toward zero, so fractional hours are dropped: start hour 22 and
        // offset 3.5 give 18.5, which opens the window at 18:00. A negative result rolls back into
        // the previous day through Calendar.add.
        startIncludeTime.add(Calendar.HOUR_OF_DAY, (int) ((sleepStartTime24Hr - startOffset)));

        Calendar endIncludeTime = Calendar.getInstance();
        endIncludeTime.set(neededDay.get(Calendar.YEAR),
                neededDay.get(Calendar.MONTH),
                neededDay.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        // Computed from midnight again, with 24 added before truncation, so the window always
        // spans exactly 24 hours: 22 minus 3 gives 19:00 to 19:00 the next day, and 18.5 gives
        // 18:00 to 18:00.
        endIncludeTime.add(Calendar.HOUR_OF_DAY, (int) ((sleepStartTime24Hr - startOffset + 24)));

        ArrayList<GraphModel> outList = new ArrayList<>();
        for (GraphModel graphModel : inList) {
            if (graphModel.getEventDateTimeCalendar().after(startIncludeTime) &&
                    graphModel.getEventDateTimeCalendar().before(endIncludeTime)) {
                outList.add(graphModel);
            }
        }
        return outList;
    }

    /**
     * Nearest-rank 95th percentile with index round(n times 0.95) minus 1. For 10 values that is
     * round(9.5) - 1 = 9, the maximum; for 20 values it is round(19) - 1 = 18, the 19th smallest.
     * An empty list gives index -1 and returns 0.
     */
    private static float get95Percentile(ArrayList<Float> data) {
        float result = 0.0f;
        // Sorting happens in place, so the caller's list is reordered.
        Collections.sort(data);
        int useIndex;
        useIndex = Math.round(data.size() * 0.95f) - 1;
        if (useIndex >= 0) {
            result = data.get(useIndex);
        }
        return result;
    }

    /**
     * Largest value after an in-place sort, or 0 for an empty list.
     */
    private static float getMaxValue(ArrayList<Float> data) {
        float result = 0.0f;
        Collections.sort(data);
        if (!data.isEmpty()) {
            result = data.get(data.size() - 1);
        }
        return result;
    }

    /**
     * Builds the chart points for the requested view and refreshes the summary fields. Day view
     * returns 24 hourly points for the first date in dateListArg. Every other view returns one
     * point per enabled series per date, with x set to the date's position in the list. The offset
     * moves each window's start that many hours before App's sleep start hour.
     */
    public ArrayList<PointF> getGraphData(Dashboard.enumViewType eViewTypeArg,
                                          List<Date> dateListArg,
                                          double sleepStartOffsetArg,
                                          boolean isSleepHourArg,
                                          boolean isPressureArg,
                                          boolean isAHCountArg) {
        ArrayList<PointF> pointEntries = new ArrayList<PointF>();
        Calendar thisDay = Calendar.getInstance();
        // The sleep and AH summaries are reset before accumulating; pressureAvg is instead
        // overwritten at the end of each branch.
        sleepAvg = 0;
        sleepTotal = 0;
        ahCountTotal = 0;
        ahCountAvg = 0;
        ahCountAvgMax = 0;
        // Day view: each point's x is an hour slot counted from the window start, not the clock
        // hour.
        if (eViewTypeArg == Dashboard.enumViewType.eDAY) {
            //Use a similar approach as with month graph, but per 10 minutes.
            ArrayList<Float[]> oneDayPressureGrid = new ArrayList<>();
            ArrayList<Float[]> oneDaySleepTimeGrid = new ArrayList<>();

            //Setup points, we need one day points from 0-24
            for (int hour = 0; hour < 24; hour++) {
                pointEntries.add(new PointF(hour, 0.f));
                // The six entries per hour mirror the six values in each record's data array, one
                // per ten-minute slot. The pressure grid accumulates pressure times sleep minutes
                // and the sleep grid accumulates the minutes, so that weighted averages can be
                // formed later.
                oneDayPressureGrid.add(new Float[]{0.f, 0.f, 0.f, 0.f, 0.f, 0.f});
                oneDaySleepTimeGrid.add(new Float[]{0.f, 0.f, 0.f, 0.f, 0.f, 0.f});
            }
            //Fill the sleep arrays for this day.
            Float tempSleepSum;
            GraphModel sleepGraphModel;
            GraphModel ahCountGraphModel;
            GraphModel pressureGraphModel;
            // Only the first date is charted; an empty dateListArg throws here.
            thisDay.setTime(dateListArg.get(0));

            //Any offset is in hours
            ArrayList<GraphModel> oneDaySleepData;
            ArrayList<GraphModel> oneDayAHCountData;
            ArrayList<GraphModel> oneDayPressureData;
            // Filtering all three lists with identical windows keeps their positions comparable
            // for the counter-based pairing below.
            oneDaySleepData = getDayData(
                    graphListSleep,
                    thisDay,
                    App.getSleepStartHour(),
                    sleepStartOffsetArg);

            oneDayAHCountData = getDayData(
                    graphListAhIndex,
                    thisDay,
                    App.getSleepStartHour(),
                    sleepStartOffsetArg);

            oneDayPressureData = getDayData(
                    graphListPressure,
                    thisDay,
                    App.getSleepStartHour(),
                    sleepStartOffsetArg);

            ArrayList<Float> nonZeroValuesDay = new ArrayList<>();
            int counter = 0;
            for (Iterator<GraphModel> sleepIt = oneDaySleepData.iterator();
                 sleepIt.hasNext(); ) {
                sleepGraphModel = sleepIt.next();
                //A record stamped exactly on the full hour belongs to the previous hour.
                int hour = sleepGraphModel.getEventDateTimeCalendar().get(Calendar.HOUR_OF_DAY);

                // Subtracting one hour, then adding it back only when the minutes or seconds are
                // non-zero, moves records stamped on the full hour into the previous hour:
                // 03:00:00 gives 2, 03:15:00 stays 3, and 00:00:00 wraps to 23.
                hour = addHour(hour, -1);
                if (sleepGraphModel.getEventDateTimeCalendar().get(Calendar.MINUTE) > 0
                        || sleepGraphModel.getEventDateTimeCalendar().get(Calendar.SECOND) > 0) {
                    hour = addHour(hour, 1);
                }
                //Has the current hour position in the array with also making sure the value is
                //positive(maximum 24 hours distance between x and 24)
                int index = addHour(hour, -
                        (addHour(App.getSleepStartHour(), -sleepStartOffsetArg)));
                //The sleep hour, AhCount and sleep pressure are summed per hour.
                int[] sleepMinutes = sleepGraphModel.getDataArray();
                // The six ten-minute sleep values are summed and divided by 60 to give hours: 10,
                // 10, 10, 10, 10 and 5 minutes give 55/60, about 0.92 hours.
                tempSleepSum = (sleepMinutes[0] +
                        sleepMinutes[1] +
                        sleepMinutes[2] +
                        sleepMinutes[3] +
                        sleepMinutes[4] +
                        sleepMinutes[5]) / 60.f;

                // The sum goes to the point at index, which counts hours from the window start.
                // With start hour 22 and offset 3 the window begins at 19, so hour 20 lands in
                // point 1 and hour 18 lands in point 23. Both inputs stay within 0 to 23, so index
                // does too.
                if (isSleepHourArg) {
                    pointEntries.get(index).set(pointEntries.get(index).x,
                            pointEntries.get(index).y + tempSleepSum);
                }
                // Accumulated whether or not sleep is plotted, so the summaries do not depend on
                // the flags.
                sleepTotal += tempSleepSum;

                float tempAhCountSum;
                // AH and pressure records are paired with the sleep record at the same position,
                // not matched by timestamp. When either day list is shorter, the extra sleep
                // records skip that part.
                if (counter < oneDayAHCountData.size()) {
                    ahCountGraphModel = oneDayAHCountData.get(counter);
                    int[] ahCounts = ahCountGraphModel.getDataArray();
                    tempAhCountSum = ahCounts[0] +
                            ahCounts[1] +
                            ahCounts[2] +
                            ahCounts[3] +
                            ahCounts[4] +
                            ahCounts[5];
                    // With several flags set, the AH sum is added onto the same point as the sleep
                    // hours.
                    if (isAHCountArg) {
                        pointEntries.get(index).set(pointEntries.get(index).x,
                                pointEntries.get(index).y + tempAhCountSum);
                    }
                    ahCountTotal += tempAhCountSum;
                }


                if (counter < oneDayPressureData.size()) {
                    pressureGraphModel = oneDayPressureData.get(counter);

                    int[] sleepValues = sleepGraphModel.getDataArray();
                    int[] pressureValues = pressureGraphModel.getDataArray();
                    for (int slot = 0; slot < 6; slot++) {
                        // Pressure is weighted by the sleep minutes of the same slot, so slots
                        // with no sleep contribute nothing.
                        oneDayPressureGrid.get(index)[slot] +=
                                pressureValues[slot] * sleepValues[slot];
                        oneDaySleepTimeGrid.get(index)[slot] +=
                                sleepValues[slot];
                    }
                }

                counter++;
            }
            //The total sleep of the day is also its average
            sleepAvg = sleepTotal; // 1 day
            // AH is divided by sleep hours only when more than one hour was slept; otherwise the
            // raw count is reported, which avoids dividing by zero or a tiny value. For example,
            // 42 events in 7 hours give 6, while 3 events in 0.5 hours stay 3.
            if (sleepAvg > 1)      // More than 1 hour of sleep: AH count per hour.
            {
                ahCountAvg = (ahCountTotal / sleepAvg);
            } else {
                ahCountAvg = ahCountTotal;
            }

            ArrayList<Float> nonZeroValuesHour = new ArrayList<>();
            for (int hour = 0; hour < 24; hour++) {
                nonZeroValuesHour.clear();
                for (int slot = 0; slot < 6; slot++) {
                    if (oneDayPressureGrid.get(hour)[slot] > 0.f &&
                            oneDaySleepTimeGrid.get(hour)[slot] > 0.f) {
                        // Dividing by the summed minutes gives a sleep-weighted mean per slot:
                        // pressure 100 for 10 minutes plus 120 for 5 minutes gives (1000 + 600) /
                        // 15, about 106.7. Slots lacking pressure or sleep are skipped, so their
                        // zeros do not pull the percentile down.
                        oneDayPressureGrid.get(hour)[slot] /=
                                oneDaySleepTimeGrid.get(hour)[slot];
                        nonZeroValuesHour.add(oneDayPressureGrid.get(hour)[slot]);
                        nonZeroValuesDay.add(oneDayPressureGrid.get(hour)[slot]);
                    }
                }
                if(isPressureArg) {
                    // When pressure is charted, this replaces rather than adds to any sleep or AH
                    // value already in the hour's point. The plotted value is the hour's 95th
                    // percentile divided by 10, while pressureAvg below keeps the undivided scale.
                    pointEntries.get(hour).set(pointEntries.get(hour).x,
                            ResultsHelper.get95Percentile(nonZeroValuesHour) / 10.f);
                }
            }
            //Calculate the 95 percentile of all.
            pressureAvg = ResultsHelper.get95Percentile(nonZeroValuesDay);

        } else {
            // Non-day views: nonZeroValuesRange gathers every weighted slot across all dates for
            // one overall 95th percentile.
            ArrayList<Float> nonZeroValuesRange = new ArrayList<>();
            for (int day = 0; day < dateListArg.size(); day++) {
                thisDay.setTime(dateListArg.get(day));
                // For month and week type of display we need data gathered per 24 hours.
                ArrayList<GraphModel> oneDaySleepData = getDayData(
                        graphListSleep,
                        thisDay,
                        App.getSleepStartHour(),
                        sleepStartOffsetArg);

                ArrayList<GraphModel> oneDayAHCountData = getDayData(
                        graphListAhIndex,
                        thisDay,
                        App.getSleepStartHour(),
                        sleepStartOffsetArg);

                ArrayList<GraphModel> oneDayPressureData = getDayData(
                        graphListPressure,
                        thisDay,
                        App.getSleepStartHour(),
                        sleepStartOffsetArg);

                Float tempSleepSum = 0.f;
                Float tempAHCountSum = 0.f;
                GraphModel sleepGraphModel;
                GraphModel ahCountGraphModel;
                GraphModel pressureGraphModel;
                //Sum the sleep of this day

                for (Iterator<GraphModel> modelIterator = (oneDaySleepData.iterator());
                     modelIterator.hasNext(); ) {
                    sleepGraphModel = modelIterator.next();
                    //The per hour values should be summed for the whole day
                    int[] sleepMinutes = sleepGraphModel.getDataArray();
                    tempSleepSum += (sleepMinutes[0] +
                            sleepMinutes[1] +
                            sleepMinutes[2] +
                            sleepMinutes[3] +
                            sleepMinutes[4] +
                            sleepMinutes[5]) / 60.f;
                }
                // Each enabled series appends its own point for the day, so with several flags the
                // list interleaves sleep, AH and pressure points that share the same x.
                if (isSleepHourArg) {
                    PointF pointEntry = new PointF(day, tempSleepSum);
                    pointEntries.add(pointEntry);
                }
                sleepTotal += tempSleepSum;

                float sleepForTheDay = tempSleepSum; // Average for this day is sleep for a single day
                // The per-day AH rate divides by at least one hour, so a short night does not
                // inflate it: 12 events in 0.5 hours give 12, and 12 events in 6 hours give 2.
                if (sleepForTheDay < 1.f) { //unless sleep duration is very low <1 (hour)
                    sleepForTheDay = 1.f; //In that case use 1 hour
                }

                //AhCount is not gathered per hour, but a final number for the day.
                tempAHCountSum = 0.f;

                for (Iterator<GraphModel> modelIterator = oneDayAHCountData.iterator();
                     modelIterator.hasNext(); ) {
                    ahCountGraphModel = modelIterator.next();
                    //We want a single number for use at a days/month/year scale
                    int[] ahCounts = ahCountGraphModel.getDataArray();
                    tempAHCountSum += (ahCounts[0] +
                            ahCounts[1] +
                            ahCounts[2] +
                            ahCounts[3] +
                            ahCounts[4] +
                            ahCounts[5]);
                }
                if (isAHCountArg) {
                    PointF pointEntry = new PointF(day, (tempAHCountSum / sleepForTheDay));
                    pointEntries.add(pointEntry);
                }
                // The raw daily count goes into the total; the per-hour rate above is used only
                // for the plotted point.
                ahCountTotal += tempAHCountSum;

                //The 95 index pressure is more complicated
                // 1. Create an array of 10 minute slots for the day
                // 2. Add the pressure * counts of sleep in every every position.
                // 3. Sort the results,
                ArrayList<Float[]> oneDayPressureGrid = new ArrayList<>();
                ArrayList<Float[]> oneDaySleepTimeGrid = new ArrayList<>();
                for (int hour = 0; hour < 24; hour++) {
                    oneDayPressureGrid.add(new Float[]{0.f, 0.f, 0.f, 0.f, 0.f, 0.f});
                    oneDaySleepTimeGrid.add(new Float[]{0.f, 0.f, 0.f, 0.f, 0.f, 0.f});
                }

                int counter = 0;
                for (Iterator<GraphModel> sleepIt = oneDaySleepData.iterator();
                     sleepIt.hasNext(); ) {
                    sleepGraphModel = sleepIt.next();
                    //A record stamped exactly on the full hour belongs to the previous hour.
                    int hour = sleepGraphModel.getEventDateTimeCalendar().get(Calendar.HOUR_OF_DAY);

                    hour = addHour(hour, -1);
                    if (sleepGraphModel.getEventDateTimeCalendar().get(Calendar.MINUTE) > 0
                            || sleepGraphModel.getEventDateTimeCalendar().get(Calendar.SECOND) > 0) {
                        hour = addHour(hour, 1);
                    }

                    //Has the current hour position in the array.
                    int index = addHour(hour, -
                            (addHour(App.getSleepStartHour(), -sleepStartOffsetArg)));

                    // Same position-based pairing as in the day view. The grid is filled
                    // regardless of isPressureArg, because pressureAvg always needs it.
                    if (counter < oneDayPressureData.size()) {

                        pressureGraphModel = oneDayPressureData.get(counter);

                        int[] sleepMinutes = sleepGraphModel.getDataArray();
                        int[] pressureVals = pressureGraphModel.getDataArray();

                        for (int slot = 0; slot < 6; slot++) {
                            if (index < oneDayPressureGrid.size()) {
                                oneDayPressureGrid.get(index)[slot] +=
                                        pressureVals[slot] * sleepMinutes[slot];
                                oneDaySleepTimeGrid.get(index)[slot] +=
                                        sleepMinutes[slot];
                            }
                        }
                    }
                    counter++;
                }

                ArrayList<Float> nonZeroValuesDay = new ArrayList<>();
                for (int hour = 0; hour < 24; hour++) {
                    for (int slot = 0; slot < 6; slot++) {
                        if (oneDayPressureGrid.get(hour)[slot] > 0.f &&
                                oneDaySleepTimeGrid.get(hour)[slot] > 0.f) {
                            oneDayPressureGrid.get(hour)[slot] /=
                                    oneDaySleepTimeGrid.get(hour)[slot];
                            nonZeroValuesDay.add(oneDayPressureGrid.get(hour)[slot]);
                            nonZeroValuesRange.add(oneDayPressureGrid.get(hour)[slot]);
                        }
                    }
                }

                // The daily point is that day's 95th percentile of weighted slot pressures divided
                // by 10; a day with no usable slots plots 0.
                if (isPressureArg) {
                    PointF pointEntry = new PointF(day, ResultsHelper.get95Percentile(nonZeroValuesDay) / 10);
                    pointEntries.add(pointEntry);
                }
            }

            // Averaged over every date in the list, including dates with no sleep; an empty list
            // gives 0/0, which is NaN for floats.
            sleepAvg = sleepTotal / dateListArg.size();  //average sleep per day
            // The AH rate uses the whole range's sleep hours, with the same one-hour threshold as
            // the day view.
            if (sleepTotal > 1) {
                ahCountAvg = ahCountTotal / sleepTotal; //AH count per hour of sleep
            } else {
                ahCountAvg = ahCountTotal;
            }
            pressureAvg = ResultsHelper.get95Percentile(nonZeroValuesRange); // The 95 of the whole range
        }
        return pointEntries;
    }

    //Keeps the hour in range 0 -> 23
    private int addHour(double hour, double addVal) {
        // Wraps only once, so the result lies in 0 to 23 only for sums from -24 up to, but not
        // including, 48. The final cast truncates fractions: 22 plus -3.5 gives 18.
        hour = hour + addVal;
        if (hour >= 24) {
            hour = hour - 24;
        }
        if (hour < 0) {
            hour = hour + 24;
        }
        return (int) hour;
    }
}
