package com.lorvavo.wsandroidmd.util;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WsConvert {

   private static SimpleDateFormat m_dotnet_datetime;
   private static SimpleDateFormat m_service_datetime1;
   private static SimpleDateFormat m_service_datetime2;
   static DateFormat scheduleDateFormat1 = new SimpleDateFormat("yyyy MM dd");
   static DateFormat scheduleDateFormat2 = new SimpleDateFormat("yyyy MM dd HH:mm");

   /**
    * Returns defaultValue for null, empty or non-numeric input; for example, parseInt("12x", 5)
    * gives 5.
    */
   public static int parseInt(String value, int defaultValue) {
      int retval = defaultValue;

      try {
         retval = Integer.parseInt(value);
      } catch (Exception e) {
         ;
      }
      return retval;
   }

   public static String parseDateFormate1(Date d) {
      java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(WsAndroidMDApplication.mContext);
      java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(WsAndroidMDApplication.mContext);
      String strTime = dateformat.format(d) + " " + timeformat.format(d);
      return strTime;
   }

   /**
    * Today means the same calendar day in the default time zone. Today shows only the time; other
    * days show the date followed by the time, both in device formats.
    */
   public static String parseJobCreateDateTime(Date d) {

      if (d == null)
         return "";

      boolean isToday = false;

      Calendar now = Calendar.getInstance();
      long now_l = now.getTimeInMillis();
      now.setTime(new Date(now_l));

      Calendar jc = Calendar.getInstance();
      jc.setTime(d);
      int jy = jc.get(Calendar.YEAR);
      int jm = jc.get(Calendar.MONTH);
      int jdd = jc.get(Calendar.DAY_OF_MONTH);
      int ny = now.get(Calendar.YEAR);
      int nm = now.get(Calendar.MONTH);
      int ndd = now.get(Calendar.DAY_OF_MONTH);
      if ((jy == ny) && (jm == nm) && (jdd == ndd)) {
         isToday = true;
      }

      String strTime = "";

      java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(WsAndroidMDApplication.mContext);
      strTime = timeformat.format(d);

      if (isToday == true) {
         return strTime;
      } else {
         java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(WsAndroidMDApplication.mContext);
         String dateString = dateformat.format(d);
         strTime = dateString + " " + strTime;
         return strTime;
      }

   }

   public static String parseScheduleTime(Date d) {

      if (d == null)
         return "";

      String strTime = "";

      java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(WsAndroidMDApplication.mContext);
      strTime = timeformat.format(d);
      return strTime;
   }

   /**
    * Takes the day from d and the time from time, which must be in HH:mm form such as "14:30".
    * Returns null if d is null or parsing fails.
    */
   public static Date parseScheduleDateTime(Date d, String time) {
      Date result = null;
      try {
         String s = scheduleDateFormat1.format(d) + " " + time;
         result = scheduleDateFormat2.parse(s);
      } catch (Exception e) {
         ;
      }

      return result;
   }

   /**
    * Today shows only the time; other days show only the date.
    */
   public static String parseJobRowDateTime(Date d) {

      if (d == null)
         return "";

      boolean isToday = false;

      Calendar now = Calendar.getInstance();
      long now_l = now.getTimeInMillis();
      now.setTime(new Date(now_l));

      Calendar jc = Calendar.getInstance();
      jc.setTime(d);
      int jy = jc.get(Calendar.YEAR);
      int jm = jc.get(Calendar.MONTH);
      int jdd = jc.get(Calendar.DAY_OF_MONTH);
      int ny = now.get(Calendar.YEAR);
      int nm = now.get(Calendar.MONTH);
      int ndd = now.get(Calendar.DAY_OF_MONTH);
      if ((jy == ny) && (jm == nm) && (jdd == ndd)) {
         isToday = true;
      }

      String strTime = "";

      if (isToday == true) {
         java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(WsAndroidMDApplication.mContext);
         strTime = timeformat.format(d);
      } else {
         java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(WsAndroidMDApplication.mContext);
         strTime = dateformat.format(d);
      }

      return strTime;
   }

   public static String getScheduleDate(Date d) {
      if (d == null)
         return "";

      // Weekday, two-digit day and short month name, with no year, in the default locale.
      SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM");
      String strTime = sdf.format(d);
      return strTime;
   }

   public static String getDotNetDateTimeString(Date d) {
      if (d == null)
         return "";

      if (m_dotnet_datetime == null) {
         m_dotnet_datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      }
      
      // Z yields an offset like "+0530". The colon is inserted before the last two characters to
      // give "+05:30".
      String result = m_dotnet_datetime.format(d);
      int len = result.length();
      result = result.substring(0, len - 2) + ":" + result.substring(len - 2, len);
      return result;
   }
   
   /**
    * Expects the first 19 characters as yyyy-MM-ddTHH:mm:ss, and the string must end in a ±hh:mm
    * offset. Fractional seconds are replaced by .000, and the colon is dropped, so "+05:30"
    * becomes "+0530". Shorter or malformed input returns null.
    */
   public static Date getDateFromDotNetDateTimeString(String d)
   {
      try {
         String f = null;
         int len = d.length();
         f = d.substring(0, 19) + ".000" + d.substring(len-6, len-3) + d.substring(len-2, len);
         if (m_dotnet_datetime == null) {
            m_dotnet_datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
         }
         
         Date result = m_dotnet_datetime.parse(f);
         
         return result;
      } catch (Exception e) {
         ;
      }
      
      return null;
   }


   /**
    * Under an hour gives mm:ss plus tenths; an hour or more gives h:mm:ss with no fraction. For
    * example, 75450 gives "01:15.4" and 3723000 gives "1:02:03".
    */
   public static String ConvertTimeString(int lengthinmillion) {
      String result = "";

      int seconds = lengthinmillion / 1000;
      int hour = seconds / 3600;
      int minutes = (seconds - hour * 3600) / 60;
      int only_seconds = seconds - hour * 3600 - minutes * 60;
      int fraction = (lengthinmillion - (hour * 3600 + minutes * 60 + only_seconds) * 1000);
      int first_digit = fraction / 100;

      if (hour <= 0) {
         result = String.format("%02d:%02d.%d", minutes, only_seconds, first_digit);
      } else {
         result = String.format("%d:%02d:%02d", hour, minutes, only_seconds);
      }

      return result;
   }

   /**
    * Returns null when parsing fails; month names use the default locale.
    */
   public static Date getDateFromServiceString1(String datetime) {
      Date result = null;

      try {
         if (m_service_datetime1 == null) {
            m_service_datetime1 = new SimpleDateFormat("MMM dd yyyy");
         }

         result = m_service_datetime1.parse(datetime);
      } catch (Exception e) {

      }

      return result;
   }

   public static Date getDateFromServiceString2(String datetime) {
      Date result = null;

      try {
         if (m_service_datetime2 == null) {
            // aa is the am/pm marker placed directly after the minutes, as in "3:05PM".
            m_service_datetime2 = new SimpleDateFormat("MMM dd yyyy h:mmaa");
         }

         result = m_service_datetime2.parse(datetime);
      } catch (Exception e) {

      }

      return result;
   }

   /**
    * Codes 1 to 11 have labels; any other code gives an empty string.
    */
   public static String getJobStatusDesc(int statuscode) {
      String result = "";
      switch (statuscode) {
      case 1:
         result = "Dictating Now";
         break;
      case 2:
         result = "Left Open";
         break;
      case 3:
         result = "Wait Review Pre-Type";
         break;
      case 4:
         result = "Undergoing Pre-Type Review";
         break;
      case 5:
         result = "Waiting for Typist";
         break;
      case 6:
         result = "n/a";
         break;
      case 7:
         result = "In Typist Queue";
         break;
      case 8:
         result = "Being Typed";
         break;
      case 9:
         result = "Wait Review Post Type";
         break;
      case 10:
         result = "Undergoing Post-Typing Review";
         break;
      case 11:
         result = "Completed";
         break;
      default:
         result = "";
         break;
      }

      return result;
   }
}
