/*
 * Turns millisecond timestamps into short display strings, either a zero-padded 24-hour time or a
 * day with a short month name. All formatting goes through one static Date and one static
 * Calendar. The methods that touch them are therefore synchronized on the class, and
 * formatTimestamp gets the same guard by delegating.
 */
package unnamed;

public class TimeFormat 
{
	private static java.util.Date scratchDate = new java.util.Date();
	private static java.util.Calendar calendar = java.util.Calendar.getInstance();
	
	public static String formatTimestamp(long timestamp) 
	{
		return formatTimeOrDate(timestamp, false);
	}
	
	/**
	 * Formats the time as "hh:mm" when it falls on the current day and month
	 * (or always when hhmmOnly is set), otherwise as "d Mon".
	 */
	public static synchronized String formatTimeOrDate(long timestamp, boolean hhmmOnly) 
	{
		System.currentTimeMillis();
		scratchDate.setTime(System.currentTimeMillis());

		calendar.setTime(scratchDate);
		StringBuffer buf = new StringBuffer();
		scratchDate.setTime(timestamp);
		
		// Today's day and month must be read before the shared calendar is set to the timestamp.
		int currentDay_ = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		int currentMonth = calendar.get(java.util.Calendar.MONTH);
		calendar.setTime(scratchDate);
		
		int min = calendar.get(java.util.Calendar.MINUTE);
		int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
		int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		int month = calendar.get(java.util.Calendar.MONTH);
		
		// The year is not compared: when today is 5 Mar, a timestamp on 5 Mar of an earlier year
		// still shows as a time.
		if ((month == currentMonth && day == currentDay_) || hhmmOnly)
		{
			
			// Zero padding: 9:05 gives "09:05".
			if (hour < 10) buf.append('0');
			buf.append(hour);
			buf.append(':');
			if (min < 10) buf.append('0');
			buf.append(min);
			return buf.toString();
		}

        try {
            // For example, day 7 with MONTH 2 gives "7 Mar".
            return new StringBuffer().append(day).append(" ").append(monthName(month)).toString();
        }
        catch (IllegalArgumentException e) {
            
        }
        // Reached only when monthName rejects the month value.
        return "other";
		
	}
	
	/**
	 * Formats the time as "d Mon".
	 */
	public static synchronized String formatDayMonth(long timestamp) 
	{
		// Unlike formatTimeOrDate, this method lets monthName's exception for an unexpected month
		// propagate.
		scratchDate.setTime(timestamp);
		calendar.setTime(scratchDate);
		StringBuffer buf = new StringBuffer();
		buf.append(calendar.get(java.util.Calendar.DAY_OF_MONTH));
		buf.append(" ");
		buf.append(monthName(calendar.get(java.util.Calendar.MONTH)));
		return buf.toString();
	}
	
	private static String monthName(int month)
	{
		// Calendar months are 0-based constants; any value outside JANUARY..DECEMBER throws
		// IllegalArgumentException.
		switch (month) {
		
		case java.util.Calendar.JANUARY:
		return "Jan";
		
		case java.util.Calendar.FEBRUARY:
		return "Feb";
		
		case java.util.Calendar.MARCH:
		return "Mar";
		
		case java.util.Calendar.APRIL:
		return "Apr";
		
		case java.util.Calendar.MAY:
		return "May";
		
		case java.util.Calendar.JUNE:
		return "Jun";
		
		case java.util.Calendar.JULY:
		return "Jul";
		
		case java.util.Calendar.AUGUST:
		return "Aug";
		
		case java.util.Calendar.SEPTEMBER:
		return "Sep";
		
		case java.util.Calendar.OCTOBER:
		return "Oct";
		
		case java.util.Calendar.NOVEMBER:
		return "Nov";
		
		case java.util.Calendar.DECEMBER:
		return "Dec";
		
		default:
		throw new IllegalArgumentException();
		}
		
	}
}
