/*
 * Provides the shared base for client date values and two plain holders. NormalizedDate keeps a
 * calendar year, a 1-based month and a day, plus a cached week day. NormalizedTime keeps hours,
 * minutes and seconds. Each NormalizedDate setter for year, month or day recomputes the week day
 * through java.util.Date, so the cache follows the fields unless setWeekDay overrides it
 * afterwards. Both holders order values field by field from the largest unit down and copy
 * themselves through myClone. Static helpers map a month number to a localized name and compute
 * week days from calendar values.
 */
package com.cydevia.reina.web.js.util;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public abstract class JSAbstractDate implements Serializable, IsSerializable
{
   /**
    * Fields are stored as given, without range checks; month is 1-based and weekDay follows
    * java.util.Date, 0 for Sunday through 6 for Saturday.
    */
   public static class NormalizedDate implements Serializable, IsSerializable
   {
      private int day;
      private int month;
      private int year;
      private int weekDay;

      /**
       * Leaves every field at 0 and computes no week day; callers fill the fields through the
       * setters.
       */
      public NormalizedDate()
      {
      }

      public NormalizedDate(int year, int month, int day)
      {
         this.year = year;
         this.month = month;
         this.day = day;
         refreshWeekDay();
      }

      public String toStringExtended()
      {
         return "Day (WeekDay): " + day + "(" + weekDay + "); Month: " + month + "; Year: " + year;
      }

      @Override
      public String toString()
      {
         // Month and day get a leading zero below 10 but the year is not padded, e.g. 2024, 3, 7
         // gives 2024-03-07 and year 987 with 1, 5 gives 987-01-05.
         String string = "" + year + "-";
         if (month < 10)
         {
            string += "0";
         }
         string += month + "-";
         if (day < 10)
         {
            string += "0";
         }
         string += day;
         return string;
      }

      public boolean equals(Object obj)
      {
         if (obj == null)
         {
            return false;
         }
         if (!(obj instanceof NormalizedDate))
         {
            return false;
         }
         NormalizedDate nObj = (NormalizedDate) obj;
         // weekDay takes part in equality, so two dates with the same year, month and day differ
         // when one week day was set by hand through setWeekDay.
         if (day == nObj.day && month == nObj.month && year == nObj.year && weekDay == nObj.weekDay)
         {
            return true;
         }
         return false;
      }

      /**
       * A plain sum of the fields, consistent with equals, though different dates may share a
       * hash.
       */
      public int hashCode()
      {
         return day + month + year + weekDay;
      }

      public NormalizedDate myClone()
      {
         NormalizedDate clone = new NormalizedDate();
         clone.day = day;
         clone.month = month;
         clone.year = year;
         clone.weekDay = weekDay;
         return clone;
      }

      /**
       * Orders by year, then month, then day, returning the first non-zero difference; weekDay is
       * ignored here, unlike in equals. E.g. 2024-03-07 against 2024-05-01 gives 3 - 5 = -2.
       */
      public int compareTo(NormalizedDate nDate)
      {
         int result = year - nDate.year;
         if (result != 0)
         {
            return result;
         }
         result = month - nDate.month;
         if (result != 0)
         {
            return result;
         }
         result = day - nDate.day;
         if (result != 0)
         {
            return result;
         }
         return 0;
      }
      public int getDay()
      {
         return day;
      }

      /**
       * Each of these setters recomputes weekDay, so when fields are set one by one only the value
       * after the last call reflects the full date.
       */
      public void setDay(int day)
      {
         this.day = day;
         refreshWeekDay();
      }

      public int getMonth()
      {
         return month;
      }

      public void setMonth(int month)
      {
         this.month = month;
         refreshWeekDay();
      }

      public int getYear()
      {
         return year;
      }

      public void setYear(int year)
      {
         this.year = year;
         refreshWeekDay();
      }

      public int getWeekDay()
      {
         return weekDay;
      }

      /**
       * Overrides the computed value; the next setDay, setMonth or setYear replaces it again.
       */
      public void setWeekDay(int weekDay)
      {
         this.weekDay = weekDay;
      }

      public void refreshWeekDay()
      {
         // Date rolls out-of-range values over, so day 31 in month 4 yields the week day of 1 May.
         this.weekDay = new Date(year - 1900, month - 1, day).getDay();
      }
   }

   /**
    * Unlike NormalizedDate, these setters store values without any carrying; JSDate moves overflow
    * into larger units.
    */
   public static class NormalizedTime implements Serializable, IsSerializable
   {
      private int hours;
      private int minutes;
      private int seconds;

      public String toString()
      {
         // Hours and minutes are always padded to two digits, and seconds appear only when
         // non-zero, e.g. 9:05:00 gives 09:05 and 9:05:07 gives 09:05:07.
         String string = "";
         if (hours < 10)
         {
            string += "0";
         }
         string += hours + ":";
         if (minutes < 10)
         {
            string += "0";
         }
         string += minutes;
         if (seconds != 0)
         {
            string += ":";
            if (seconds < 10)
            {
               string += "0";
            }
            string += seconds;
         }
         return string;
      }

      public boolean equals(Object obj)
      {
         if (obj == null)
         {
            return false;
         }
         if (!(obj instanceof NormalizedTime))
         {
            return false;
         }
         NormalizedTime nObj = (NormalizedTime) obj;
         if (hours == nObj.hours && minutes == nObj.minutes && seconds == nObj.seconds)
         {
            return true;
         }
         return false;
      }

      public int hashCode()
      {
         return hours + minutes + seconds;
      }

      public NormalizedTime myClone()
      {
         NormalizedTime clone = new NormalizedTime();
         clone.hours = hours;
         clone.minutes = minutes;
         clone.seconds = seconds;
         return clone;
      }

      /**
       * Orders by hours, then minutes, then seconds, returning the first non-zero difference, e.g.
       * 10:15 against 10:40 gives -25.
       */
      public int compareTo(NormalizedTime nTime)
      {
         int result = hours - nTime.hours;
         if (result != 0)
         {
            return result;
         }
         result = minutes - nTime.minutes;
         if (result != 0)
         {
            return result;
         }
         result = seconds - nTime.seconds;
         if (result != 0)
         {
            return result;
         }
         return 0;
      }

      /**
       * Resets to midnight, the same state a new instance starts in.
       */
      public void clear()
      {
         hours = 0;
         minutes = 0;
         seconds = 0;
      }
      public int getHours()
      {
         return hours;
      }

      public void setHours(int hours)
      {
         this.hours = hours;
      }

      public int getMinutes()
      {
         return minutes;
      }

      public void setMinutes(int minutes)
      {
         this.minutes = minutes;
      }

      public int getSeconds()
      {
         return seconds;
      }

      public void setSeconds(int seconds)
      {
         this.seconds = seconds;
      }
   }
   public abstract JSAbstractDate myClone();

   public static String getMonthString(int month)
   {
      // Maps 1 to 12 onto the localization keys of the month names; any other value, such as 0 or
      // 13, falls through to an empty string.
      switch (month)
      {
         case 1:
            return Localization.getString("calendar.month.january");
         case 2:
            return Localization.getString("calendar.month.february");
         case 3:
            return Localization.getString("calendar.month.march");
         case 4:
            return Localization.getString("calendar.month.april");
         case 5:
            return Localization.getString("calendar.month.may");
         case 6:
            return Localization.getString("calendar.month.june");
         case 7:
            return Localization.getString("calendar.month.july");
         case 8:
            return Localization.getString("calendar.month.august");
         case 9:
            return Localization.getString("calendar.month.september");
         case 10:
            return Localization.getString("calendar.month.october");
         case 11:
            return Localization.getString("calendar.month.november");
         case 12:
            return Localization.getString("calendar.month.december");
      }
      return "";
   }

   protected abstract boolean isLeapYear();

   public static String getNormalizedMonthString(NormalizedDate nDate)
   {
      return getMonthString(nDate.month);
   }

   /**
    * Clears the time part of the given date and returns the same instance.
    */
   protected static Date clearDate(Date date)
   {
      JSSharedUtil.clearTime(date);
      return date;
   }

   /**
    * Returns 0 for Sunday through 6 for Saturday, the same value refreshWeekDay stores for these
    * arguments.
    */
   public static int computeWeekDayFromNormalized(int day, int month, int year)
   {
      // Date counts years from 1900 and months from 0, so the calendar year and 1-based month
      // are offset here, as in NormalizedDate.refreshWeekDay.
      Date date = new Date(year - 1900, month - 1, day);
      return date.getDay();
   }
}
