/*
 * Static date helpers over Calendar: unit constants, day comparison by year and day of year,
 * whole-year differences, and SimpleDateFormat formatting that builds a new formatter on each
 * call.
 */
package hamburg.appbase.lib.androidutilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils {


    public static final Long MILLIS_PER_DAY = 1000L*60*60*24;
    public static final Long MINUTES_PER_DAY = 24l * 60;
    public static final Long MILLIS_PER_HOUR = 1000L*60*60;
    public static final Long MILLIS_PER_MINUTE = 1000L * 60;
    public static final Long MILLIS_PER_SECOND = 1000L * 1;




    /**
     * The static block below fixes this formatter to UTC, and the Z pattern letter prints the
     * offset, so its output ends in +0000.
     */
    private static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A fresh formatter uses the default locale and time zone.
     */
    public static String formatWith(Calendar calendar,String format){
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(calendar.getTime());
    }

    /**
     * The current time is taken in the default time zone, while the date's fields are read in its
     * own zone.
     */
    public static boolean isToday(Calendar date){
        Calendar now = Calendar.getInstance();
        return isSameDay(date,now);
    }

    /**
     * Two dates are the same day when year and day of year both match, each read in its own
     * Calendar's time zone.
     */
    public static boolean isSameDay(Calendar date1,Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole years between the dates, in either order: less one when the earlier date falls later
     * in its year, by month and day, than the later one. Example: 1 March 2016 to 1 June 2026
     * gives 10, 1 June 2016 to 1 March 2026 gives 9.
     */
    public static int yearsBetween(Calendar date1,Calendar date2) {
        if(date1.after(date2)){return yearsBetween(date2, date1);}
        int result = date2.get(Calendar.YEAR) - date1.get(Calendar.YEAR);
        // Month times 32 plus day orders dates within a year, because a day never exceeds 31.
        // MONTH is zero-based: 1 June is 5*32+1=161 and 1 March is 2*32+1=65, so 161 > 65 takes
        // one year off.
        if(date1.get(Calendar.MONTH) * 32 + date1.get(Calendar.DATE) > date2.get(Calendar.MONTH) * 32 + date2.get(Calendar.DATE)){result--;}
        return Math.abs(result);
    }

    public static String formatTime(Calendar date, String format) {
        return (new SimpleDateFormat(format)).format(date.getTime());
    }

    public static String formatDate(Calendar date, String format) {
        return (new SimpleDateFormat(format)).format(date.getTime());
    }

    /**
     * formatTime is used for dates on the current day and formatDate otherwise; both get the
     * caller's pattern.
     */
    public static String formatSmart(Calendar date, String format){
        if(isToday(date)){
            return formatTime(date,format);
        }else{
            return formatDate(date,format);
        }
    }


}
