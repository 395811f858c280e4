/*
 * Represents a calendar date with a time of day as a NormalizedDate and NormalizedTime pair, built
 * from a java.util.Date, from parts, or by parsing YYYY-MM-DD with an optional hh:mm[:ss].
 * Conversion to Date applies the year-1900 and month-1 offsets. Conversion back formats the Date
 * as yyyy-MM-dd-HH-mm-ss and splits on dashes. Date arithmetic changes this instance in place by
 * round-tripping through Date. Time arithmetic adds to the time fields and carries overflow upward
 * from seconds to minutes to hours to days through the validate methods. As an IJSUIValue it
 * renders only its formatted label text.
 */
package com.cydevia.reina.web.js.util;

import com.google.gwt.i18n.shared.DefaultDateTimeFormatInfo;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSDateTimeFormat;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDate extends JSAbstractDate implements IJSUIValue
{
   /**
    * Both parts are mutable and may be shared with objects passed to the constructors or returned
    * by the getters, so changes made through either side show up in this date.
    */
   protected NormalizedDate nDate;
   protected NormalizedTime nTime;

   public JSDate()
   {
      this(new Date());
   }

   /**
    * Splitting the formatted text gives six numeric fields in the order year, month, day, hours,
    * minutes, seconds; the week day is then overwritten with the Date's own value.
    */
   public JSDate(@NotNull Date date)
   {
      JSDateTimeFormat format = new JSDateTimeFormat("yyyy-MM-dd-HH-mm-ss", new DefaultDateTimeFormatInfo());
      String dateString = format.format(date);
      String[] split = dateString.split("-");
      nDate = new NormalizedDate();
      nDate.setYear(Integer.parseInt(split[0]));
      nDate.setMonth(Integer.parseInt(split[1]));
      nDate.setDay(Integer.parseInt(split[2]));
      nDate.setWeekDay(date.getDay());
      nTime = new NormalizedTime();
      nTime.setHours(Integer.parseInt(split[3]));
      nTime.setMinutes(Integer.parseInt(split[4]));
      nTime.setSeconds(Integer.parseInt(split[5]));
      validateTime();
   }

   /**
    * Keeps the given instances without copying them and carries out-of-range time fields, which
    * may move the date, e.g. hours 25 become 01 on the next day.
    */
   public JSDate(@NotNull NormalizedDate date, @NotNull NormalizedTime time)
   {
      nDate = date;
      nTime = time;
      validateTime();
   }

   public JSDate(@NotNull NormalizedDate date)
   {
      nDate = date;
      nTime = new NormalizedTime();
   }

   @NotNull
   public Date getDate()
   {
      // getDateOnly yields a fresh Date at midnight, so setting the time on it leaves nDate and
      // nTime untouched.
      Date date = getDateOnly();
      if (this.nTime != null)
      {
         date.setHours(this.nTime.getHours());
         date.setMinutes(this.nTime.getMinutes());
         date.setSeconds(this.nTime.getSeconds());
      }
      return date;
   }

   public String formatDateAndTime()
   {
      return JSSharedUtil.formatDateAndTime(getDate());
   }

   public String formatDateOnly()
   {
      return JSSharedUtil.formatDateOnly(getDate());
   }

   public String formatDateOrDateAndTime()
   {
      return JSSharedUtil.formatDateOrDateAndTime(getDate());
   }

   @NotNull
   public JSDateOnly getJSDateOnly()
   {
      // Passes a copy of the date part, so later changes to this JSDate do not reach the result.
      return new JSDateOnly(nDate.myClone());
   }

   @NotNull
   public Date getDateOnly()
   {
      // Years are taken as full years and offset by 1900 for Date, e.g. 2024 becomes 124 and 1850
      // becomes -50.
      Date date = new Date(nDate.getYear() - 1900, nDate.getMonth() - 1,
            nDate.getDay());
      return date;
   }
   /**
    * Parses string of the form YYYY-MM-DD hh:mm:ss to the JSDate implemented in JS.
    * 
    * @param text
    * @return JSDate with parse results or null if it is not possible
    */
   @Nullable
   public static JSDate parseDate(@NotNull String text)
   {
      String datePart;
      String timePart = null;
      // At most one space is allowed: the first token is the date and an optional second token the
      // time, e.g. 2024-03-07 14:05 gives two tokens, while a double space gives three and is
      // rejected.
      String[] split = text.split(" ");
      if (split.length > 2)
      {
         return null;
      }
      datePart = split[0];
      if (split.length == 2)
      {
         timePart = split[1];
      }
      String[] dateParts = datePart.split("-");
      NormalizedDate nDate = new NormalizedDate();
      if (dateParts.length == 3)
      {
         // The year must have exactly four characters; the day is checked only against 1-31, not
         // against the length of its month.
         if (dateParts[0].length() == 4 && dateParts[1].length() != 0 && dateParts[2].length() != 0)
         {
            try
            {
               nDate.setYear(Integer.parseInt(dateParts[0]));
               int month = Integer.parseInt(dateParts[1]);
               if (month < 1 || month > 12)
               {
                  return null;
               }
               nDate.setMonth(Integer.parseInt(dateParts[1]));
               int day = Integer.parseInt(dateParts[2]);
               if (day < 1 || day > 31)
               {
                  return null;
               }
               nDate.setDay(Integer.parseInt(dateParts[2]));
            }
            catch (NumberFormatException e)
            {
               return null;
            }
            NormalizedTime nTime;
            // A time part that parseTime rejects is dropped and the date is kept at midnight, e.g.
            // 2024-03-07 25:00 parses as 2024-03-07 00:00.
            if (timePart != null)
            {
               nTime = parseTime(timePart);
               if (nTime == null)
               {
                  nTime = new NormalizedTime();
               }
            }
            else
            {
               nTime = new NormalizedTime();
            }
            JSDate date = new JSDate(nDate, nTime);
            return date;
         }
         else
         {
            return null;
         }
      }
      else
      {
         return null;
      }
   }

   @Nullable
   private static NormalizedTime parseTime(@NotNull String timePart)
   {
      NormalizedTime time = new NormalizedTime();
      String[] split = timePart.split(":");
      // Accepts hh:mm or hh:mm:ss with each part range-checked; any non-numeric part gives null,
      // e.g. 7:5 is accepted as 07:05 and 12:60 is rejected.
      if (split.length > 3 || split.length < 2)
      {
         return null;
      }
      else if (split[0].length() == 0 || split[1].length() == 0)
      {
         return null;
      }
      else
      {
         try
         {
            int hours = Integer.parseInt(split[0]);
            if (hours < 0 || hours > 23)
            {
               return null;
            }
            time.setHours(hours);
            int minutes = Integer.parseInt(split[1]);
            if (minutes < 0 || minutes > 59)
            {
               return null;
            }
            time.setMinutes(minutes);
            if (split.length != 3)
            {
               return time;
            }
            if (split[2].length() == 0)
            {
               return null;
            }
            int seconds = Integer.parseInt(split[2]);
            if (seconds < 0 || seconds > 59)
            {
               return null;
            }
            else
            {
               time.setSeconds(seconds);
               return time;
            }
         }
         catch (NumberFormatException e)
         {
            return null;
         }
      }
   }

   public int hashCode()
   {
      return nDate.hashCode() + nTime.hashCode();
   }

   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      if (!(obj instanceof JSDate))
      {
         return false;
      }
      JSDate nObj = (JSDate) obj;
      // Relies on NormalizedDate.equals, which also compares the week day.
      if (nDate.equals(nObj.nDate) && nTime.equals(nObj.nTime))
      {
         return true;
      }
      return false;
   }

   @Override
   @NotNull
   public JSDate myClone()
   {
      return new JSDate(nDate.myClone(), nTime.myClone());
   }

   @Override
   protected boolean isLeapYear()
   {
      // Gregorian rule: years divisible by 4 are leap years, except centuries not divisible by
      // 400, so 2024 and 2000 are leap years and 1900 is not.
      if (nDate.getYear() % 4 == 0 && (nDate.getYear() % 100 != 0 || nDate.getYear() % 400 == 0))
      {
         return true;
      }
      return false;
   }

   /**
    * Both date and time are optional
    */
   @NotNull
   public JSDate addDateTime(@Nullable NormalizedDate date, @Nullable NormalizedTime time)
   {
      // The fields are read as amounts to add, not as a point in time, and are applied from years
      // down to seconds; the order matters because month lengths differ.
      if (date != null)
      {
         addYears(date.getYear());
         addMonths(date.getMonth());
         addDays(date.getDay());
      }
      if (time != null)
      {
         addHours(time.getHours());
         addMinutes(time.getMinutes());
         addSeconds(time.getSeconds());
      }
      return this;
   }

   @NotNull
   public JSDate addDays(int num)
   {
      if (num != 0)
      {
         // getDate includes the time, and setDate lets Date roll over month and year, e.g. 31
         // January plus 1 day gives 1 February; updateDate then copies all six fields back.
         Date date = getDate();
         date.setDate(date.getDate() + num);
         updateDate(date);
      }
      return this;
   }

   @NotNull
   public JSDate addMonths(int num)
   {
      if (num != 0)
      {
         Date date = getDate();
         CalendarUtil.addMonthsToDate(date, num);
         updateDate(date);
      }
      return this;
   }

   @NotNull
   public JSDate addYears(int num)
   {
      if (num != 0)
      {
         Date date = getDate();
         CalendarUtil.addMonthsToDate(date, num * 12);
         updateDate(date);
      }
      return this;
   }

   @NotNull
   public JSDate addHours(int num)
   {
      if (num != 0)
      {
         // The raw sum may leave the range 0-23; validateHours carries whole days into the date,
         // e.g. 22:00 plus 5 hours is 27, which becomes 03:00 on the next day.
         nTime.setHours(nTime.getHours() + num);
         validateHours();
      }
      return this;
   }

   @NotNull
   public JSDate addMinutes(int num)
   {
      if (num != 0)
      {
         // Carry example: 23:00 plus 90 minutes sets minutes to 90, validateMinutes leaves 30 and
         // adds 1 hour, and validateHours turns 24 into 0 and adds 1 day, giving 00:30 the next
         // day.
         nTime.setMinutes(nTime.getMinutes() + num);
         validateMinutes();
      }
      return this;
   }

   @NotNull
   public JSDate addSeconds(int num)
   {
      if (num != 0)
      {
         nTime.setSeconds(nTime.getSeconds() + num);
         validateSeconds();
      }
      return this;
   }

   /**
    * Moves hours outside of a day into whole days of the date.
    */
   private void validateHours()
   {
      // The loops count whole days in either direction, so -1 hours becomes 23 with one day
      // subtracted; addDays ignores a count of 0.
      int days = 0;
      while (nTime.getHours() >= 24)
      {
         ++days;
         nTime.setHours(nTime.getHours() - 24);
      }
      while (nTime.getHours() < 0)
      {
         --days;
         nTime.setHours(nTime.getHours() + 24);
      }
      addDays(days);
   }

   /**
    * @see #validateHours()
    */
   private void validateMinutes()
   {
      int hours = 0;
      while (nTime.getMinutes() >= 60)
      {
         ++hours;
         nTime.setMinutes(nTime.getMinutes() - 60);
      }
      while (nTime.getMinutes() < 0)
      {
         --hours;
         nTime.setMinutes(nTime.getMinutes() + 60);
      }
      addHours(hours);
   }

   /**
    * @see #validateHours()
    */
   private void validateSeconds()
   {
      int minutes = 0;
      while (nTime.getSeconds() >= 60)
      {
         ++minutes;
         nTime.setSeconds(nTime.getSeconds() - 60);
      }
      while (nTime.getSeconds() < 0)
      {
         --minutes;
         nTime.setSeconds(nTime.getSeconds() + 60);
      }
      addMinutes(minutes);
   }

   private void updateDate(@NotNull Date date)
   {
      JSDateTimeFormat format = new JSDateTimeFormat("yyyy-MM-dd-HH-mm-ss", new DefaultDateTimeFormatInfo());
      String dateString = format.format(date);
      String[] split = dateString.split("-");
      // Setting the date fields one by one recomputes the week day each time, and the final setDay
      // leaves it matching the new date.
      nDate.setYear(Integer.parseInt(split[0]));
      nDate.setMonth(Integer.parseInt(split[1]));
      nDate.setDay(Integer.parseInt(split[2]));
      nTime.setHours(Integer.parseInt(split[3]));
      nTime.setMinutes(Integer.parseInt(split[4]));
      nTime.setSeconds(Integer.parseInt(split[5]));
      validateTime();
   }

   private void validateTime()
   {
      // Seconds are carried first, so their overflow reaches minutes before minutes are carried
      // into hours and hours into days.
      validateSeconds();
      validateMinutes();
      validateHours();
   }

   @Override
   public String getIconUrl()
   {
      return null;
   }

   @Override
   @NotNull
   public String getLabel()
   {
      return JSSharedUtil.formatDateAndTime(getDate());
   }

   @Override
   public String getTooltip()
   {
      return null;
   }

   @Override
   public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip)
   {
      builder.appendText(getLabel());
   }

   @Override
   public void ensureTableDebugId(@NotNull String id)
   {
   }

   @Override
   public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap)
   {
   }

   @Override
   public void renderTableEnd(IHTMLBuilder builder)
   {
   }

   @Override
   public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap)
   {
   }

   @Override
   public void renderTableStart(IHTMLBuilder builder)
   {
   }

   @Override
   public void renderShort(IHTMLBuilder builder, boolean withLink)
   {
      render(builder, withLink, true);
   }

   @NotNull
   public String toString()
   {
      return getLabel();
   }

   @Override
   public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style)
   {
      render(builder, withLink, true);
   }

   /**
    * Compares the date part first and uses the time only to break ties, so the week day never
    * affects the ordering.
    */
   public int compareTo(JSDate other)
   {
      int result = nDate.compareTo(other.nDate);
      if (result == 0)
      {
         return nTime.compareTo(other.nTime);
      }
      else
      {
         return result;
      }
   }

   @NotNull
   public String getDateOnlyString()
   {
      return nDate.toString();
   }

   /**
    * Looks up the month length in the leap or regular table at index month - 1, so January reads
    * index 0.
    */
   public int getActualMaxNumDays()
   {
      if (isLeapYear())
      {
         return JSDateConstants.LEAP_MONTH_LENGTH[nDate.getMonth() - 1];
      } else
      {
         return JSDateConstants.MONTH_LENGTH[nDate.getMonth() - 1];
      }
   }

   @NotNull
   public JSDate setFirstMonthDay()
   {
      final Date date = getDate();
      CalendarUtil.setToFirstDayOfMonth(date);
      updateDate(date);
      return this;
   }

   @NotNull
   public JSDate setLastMonthDay()
   {
      // Goes to day 1 and adds the month length minus one, e.g. a 30-day month gives 1 + 29 = day
      // 30; the time of day is kept.
      final Date date = getDate();
      CalendarUtil.setToFirstDayOfMonth(date);
      CalendarUtil.addDaysToDate(date, getActualMaxNumDays() - 1);
      updateDate(date);
      return this;
   }

   @NotNull
   public NormalizedDate getNormalizedDate()
   {
      // Returns the live instance, unlike getJSDateOnly, which copies.
      return nDate;
   }

   @NotNull
   public NormalizedTime getNormalizedTime()
   {
      return nTime;
   }

   public void clearTime()
   {
      nTime.clear();
   }

}
