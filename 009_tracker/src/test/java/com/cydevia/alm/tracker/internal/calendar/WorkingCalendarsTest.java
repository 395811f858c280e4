package com.cydevia.alm.tracker.internal.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.calendar.IWorkingDay;
import com.cydevia.alm.tracker.calendar.IWorkingTime;
import com.cydevia.platform.internal.service.repository.FileRepositoryService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.internal.context.RepositoryContextService;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Working calendars as the planning reads them: the calendars configuration (.cydevia/tracker/calendars.xml,
 * registered as the start does) through its data handler, and the working days counted on them.
 */
public class WorkingCalendarsTest {

    /** Calendar 1: Monday to Friday 09:00-17:00, weekends off, Wednesday 4 March 2026 a holiday. */
    private static final String CALENDARS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Calendars><Calendar>"
            + "<UID>1</UID><Name>Standard</Name><IsBaseCalendar>1</IsBaseCalendar><BaseCalendarUID>-1</BaseCalendarUID><WeekDays>"
            + "<WeekDay><DayType>1</DayType><DayWorking>0</DayWorking></WeekDay>"
            + weekDay(2) + weekDay(3) + weekDay(4) + weekDay(5) + weekDay(6)
            + "<WeekDay><DayType>7</DayType><DayWorking>0</DayWorking></WeekDay>"
            + "<WeekDay><Name>Holiday</Name><DayType>0</DayType><DayWorking>0</DayWorking>"
            + "<TimePeriod><FromDate>2026-03-04T00:00:00</FromDate><ToDate>2026-03-04T23:59:00</ToDate></TimePeriod></WeekDay>"
            + "</WeekDays></Calendar></Calendars>";

    /**
     * A fresh folder for every test becomes the data folder, so each test starts from its own
     * calendars.xml and saved user calendars.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileRepositoryService repositoryService;
    private RepositoryConfigService configService;
    /** The data folder of the other tests (their platform's files), set back afterwards. */
    private String dataBefore;

    private static String weekDay(int day) {
        return "<WeekDay><DayType>" + day + "</DayType><DayWorking>1</DayWorking><WorkingTimes><WorkingTime>"
                + "<FromTime>09:00:00</FromTime><ToTime>17:00:00</ToTime></WorkingTime></WorkingTimes></WeekDay>";
    }

    @Before
    public void setUp() {
        // Kept so that restoreDataFolder can put the other tests' data folder back after this
        // test.
        dataBefore = System.getProperty("alm.data");
        // Set before the repository service is created, so the order of these lines matters: the
        // service is made only once the property points at the temporary folder.
        System.setProperty("alm.data", tmp.getRoot().getPath());
        repositoryService = new FileRepositoryService();
        configService = new RepositoryConfigService(repositoryService, new RepositoryContextService(repositoryService));
        // The handler is registered before the file is written; its path "tracker/calendars.xml"
        // is the file written below, taken relative to the .cydevia folder.
        configService.registerDataHandler("calendars.config", "tracker/calendars.xml", new WorkingCalendarsDataHandler());
        repositoryService.getConnection("default").create(Location.getLocation("default", "/.cydevia/tracker/calendars.xml", null),
                new ByteArrayInputStream(CALENDARS_XML.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void restoreDataFolder() {
        // System.setProperty rejects a null value, so an unset property is cleared instead.
        if (dataBefore == null) {
            System.clearProperty("alm.data");
        } else {
            System.setProperty("alm.data", dataBefore);
        }
    }

    /**
     * Parses in the JVM's default time zone, as the calendar's dates are read; despite the name it
     * also takes a time, e.g. "2026-03-05 12:00".
     */
    private static Date day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
    }

    @Test
    public void globalCalendarLeavesOutWeekendsAndHolidays() throws Exception {
        // A null user reads the global configuration, which holds calendar 1.
        WorkingCalendars calendars = (WorkingCalendars) configService.getReadUserConfiguration("calendars.config", null).getData();
        IWorkingCalendar calendar = calendars.getWorkingCalendarById("1");
        assertNotNull(calendar);

        // Monday to Sunday with the Wednesday holiday
        assertEquals(4, calendar.numberOfWorkingDays(day("2026-03-02 10:00"), day("2026-03-08 10:00")));
        // The 4 above are Monday 2, Tuesday 3, Thursday 5 and Friday 6 March; the holiday's period
        // runs 00:00 to 23:59 on 4 March, so its noon is not working.
        assertFalse(calendar.getWorkingDay(day("2026-03-04 12:00").getTime(), true).isWorking());
        assertTrue(calendar.getWorkingDay(day("2026-03-05 12:00").getTime(), true).isWorking());

        // a plan from Monday to Friday: by Thursday morning Monday and Tuesday are spent, 2 of 4 working days
        WorkingDayCalculator calculator = new WorkingDayCalculator(calendar);
        // The arguments are the plan's start, the moment looked at and the plan's end, with a
        // tolerance of 0.001.
        assertEquals(0.5f, calculator.spentTimeRatio(day("2026-03-02 00:00"), day("2026-03-05 08:00"), day("2026-03-06 00:00")), 0.001f);
        // A moment before the start (Sunday 1 March) gives 0, and one after the end (Saturday 7
        // March) gives 1, so the ratio stays within 0 to 1.
        assertEquals(0f, calculator.spentTimeRatio(day("2026-03-02 00:00"), day("2026-03-01 08:00"), day("2026-03-06 00:00")), 0.001f);
        assertEquals(1f, calculator.spentTimeRatio(day("2026-03-02 00:00"), day("2026-03-07 08:00"), day("2026-03-06 00:00")), 0.001f);
    }

    @Test
    public void userCalendarSavedAndReadBackByUserName() throws Exception {
        WorkingCalendars global = (WorkingCalendars) configService.getReadUserConfiguration("calendars.config", null).getData();
        // The global calendar's object is reused with a new ID and name; the user's calendar is
        // read back by that name.
        WorkingCalendar calendar = (WorkingCalendar) global.getWorkingCalendarById("1");
        calendar.setID("7");
        calendar.setName("jdoe");
        // as the planning manager saves a user's calendar
        configService.saveUserConfiguration("calendars.config", "jdoe", new WorkingCalendars(calendar));

        // Reading for "jdoe" gives both the user's calendar and the global calendar 1, as asserted
        // at the end.
        WorkingCalendars read = (WorkingCalendars) configService.getReadUserConfiguration("calendars.config", "jdoe").getData();
        IWorkingCalendar userCalendar = read.getWorkingCalendarByName("jdoe");
        assertNotNull(userCalendar);
        assertEquals(4, userCalendar.numberOfWorkingDays(day("2026-03-02 10:00"), day("2026-03-08 10:00")));
        // Day type 2 is Monday here, as in weekDay: types 2 to 6 work, and 1 and 7 are the
        // weekend.
        IWorkingDay monday = userCalendar.getWorkingWeekDay(2, false);
        IWorkingTime[] times = monday.getWorkingTimes();
        assertEquals(1, times.length);
        // Working times are milliseconds from midnight: 09:00 is 9 × 3,600,000 = 32,400,000 and
        // 17:00 is 61,200,000.
        assertEquals(9 * 3600000L, times[0].getFromTime());
        assertEquals(17 * 3600000L, times[0].getToTime());
        // the global calendar stays for everyone else
        assertNotNull(read.getWorkingCalendarById("1"));
    }
}
