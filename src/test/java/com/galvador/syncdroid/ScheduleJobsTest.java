/*
 * Drives the scheduled-backup screens through UiJobs: a schedule is filled in on
 * FragmentScheduledOption, saved through the service, armed as an AlarmManager alarm, and later
 * fired, deleted or armed again at boot. setUp clears ScheduleManager's static instance by
 * reflection before onCreate, so each test gets a manager built by start-up rather than one left
 * from an earlier test, and inserts one call so a scheduled backup has data to write. The helpers
 * click the form by list position; checks read the shadow alarm list, where daily alarms repeat
 * every DAY and weekly ones every 7 * DAY.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvador.syncdroid.data.CallHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** Scheduled backups (tile 2): FragmentItemsSchedule, FragmentScheduledOption and their alarms. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    /**
     * Milliseconds in a day, 24 * 60 * 60 * 1000 = 86400000; alarm intervals are compared against
     * DAY and 7 * DAY.
     */
    private static final long DAY = 86400000L;
    private UiJobs jobs;
    /**
     * Reassigned when the activity is recreated, so the helpers read it on each call instead of
     * holding on to fragments.
     */
    private ActivityOption screen;

    @Before
    public void setUp() throws Exception {
        jobs = new UiJobs();
        // A fresh process: no schedule manager yet, so the start-up makes it on this app's folder.
        Field instance = ScheduleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null before onCreate makes start-up create a fresh manager.
        instance.set(null, null);
        jobs.app.onCreate();
        jobs.insert("content://call_log/calls", "number", "777", "date", 2000L, "duration", 60L, "type", 2);
        screen = jobs.open("FragmentItemsSchedule");
    }

    /**
     * Waits only for the fragment class and its view, not for an adapter, then returns its list.
     */
    private ListView showing(final Class<?> type) throws Exception {
        UiJobs.until(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.option_container);
                return type.isInstance(f) && f.getView() != null;
            }
        });
        return (ListView) screen.getSupportFragmentManager().findFragmentById(R.id.option_container)
                .getView().findViewById(android.R.id.list);
    }

    /** Fills in the new-schedule form (weekday -1: every day) and adds it. */
    private ListView fillIn(String name, int weekday, int hour, int minute) throws Exception {
        // Position 0 of the schedule list opens the new-schedule form.
        UiJobs.click(showing(FragmentItemsSchedule.class), 0);
        ListView form = showing(FragmentScheduledOption.class);
        ((EditText) UiJobs.row(form, 0).findViewById(R.id.edit_box_text)).setText(name);
        // Any negative weekday skips the weekly choice, so the form keeps its default repeat.
        if (weekday >= 0) {
            weekly(form, weekday);
        }
        pick(form, hour, minute);
        return form;
    }

    /**
     * Picks the weekly radio at row 3, chooses the weekday by its index in the dialog list and
     * confirms; in these tests index 2 ends up as Wednesday and 4 as Friday.
     */
    private void weekly(ListView form, int weekday) {
        UiJobs.row(form, 3).findViewById(R.id.radio_schedule_every_week).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(weekday);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the time picker from row 5 and waits for it, as the dialog may appear after the click
     * returns; the positive button stores the picked time.
     */
    private void pick(ListView form, int hour, int minute) throws Exception {
        UiJobs.row(form, 5).findViewById(R.id.button_change).performClick();
        UiJobs.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof TimePickerDialog;
            }
        });
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills the form, saves through the option text, then runs the service the save starts, which
     * arms the alarm.
     */
    private void create(String name, int weekday, int hour, int minute) throws Exception {
        fillIn(name, weekday, hour, minute);
        screen.findViewById(R.id.optiontext).performClick();
        jobs.runService();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(jobs.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Converts an alarm time to a Calendar in the default time zone so its day and hour can be
     * checked.
     */
    private static Calendar at(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    @Test
    public void createsDailyAndWeeklySchedulesEachWithItsAlarm() throws Exception {
        create("daily", -1, 7, 30);
        // The weekday picked after the time still sets the first run.
        weekly(fillIn("weekly", -1, 21, 5), 2);
        screen.findViewById(R.id.optiontext).performClick();
        jobs.runService();

        ListView list = showing(FragmentItemsSchedule.class);
        assertEquals("daily", ((TextView) UiJobs.row(list, 1).findViewById(R.id.schedule_name)).getText().toString());
        // Position 2 is the weekly schedule, with daily at 1; clicking it shows the details
        // dialog.
        UiJobs.click(list, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("every Wednesday") && details.contains("21:05"));

        assertEquals(2, alarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Calendar c = at(alarm.triggerAtTime);
            // Every alarm lies in the future; the weekly one must fall within eight days, since
            // its first run is at most a week away.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            if (alarm.interval == DAY) {
                assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
                assertEquals(30, c.get(Calendar.MINUTE));
            } else {
                assertEquals(7 * DAY, alarm.interval);
                assertTrue(alarm.triggerAtTime < System.currentTimeMillis() + 8 * DAY);
                assertEquals(Calendar.WEDNESDAY, c.get(Calendar.DAY_OF_WEEK));
                assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
            }
        }

        // The screen turns while the weekly schedule's details show; their Delete still deletes it.
        screen = jobs.controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ScheduleDetailDialogFragment")).getDialog();
        assertTrue(shadowOf(shown).getMessage().toString().contains("21:05"));
        // The positive button deletes the schedule: the service gets the cancel action and only
        // the daily alarm remains.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("com.galvador.syncdroid.cancelScheduledBackup", jobs.runService().getStringExtra("action"));
        assertEquals(1, alarms().size());
        assertEquals(DAY, alarms().get(0).interval);
    }

    @Test
    public void theAlarmRunsTheScheduledBackup() throws Exception {
        create("nightly", -1, 2, 0);
        shadowOf(jobs.app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
        jobs.runService();

        // Listing the backup root, given an empty name, must show exactly one folder.
        String[] backups = UiJobs.backupDir("").list();
        assertEquals(1, backups.length);
        assertTrue(backups[0], backups[0].startsWith("nightly_"));
        assertTrue(BackupNameTracker.getInstance().hasName(backups[0]));
        assertEquals(1, new CallHistory(jobs.app.getContentResolver())
                .importXml(UiJobs.backupDir(backups[0]) + "/CallHistory/backupinfo.xml"));
        assertTrue(new File(UiJobs.backupDir(backups[0]), "backupinfo.xml").exists());
    }

    @Test
    public void deletingAScheduleCancelsItsAlarmAndBootArmsTheRestAgain() throws Exception {
        create("one", -1, 8, 0);
        create("two", 4, 9, 0);
        ListView list = showing(FragmentItemsSchedule.class);
        // Row 1 is schedule one; its delete sends the cancel action and leaves only the Friday
        // alarm.
        UiJobs.row(list, 1).findViewById(R.id.button_delete_schedule).performClick();
        assertEquals("com.galvador.syncdroid.cancelScheduledBackup", jobs.runService().getStringExtra("action"));
        assertEquals(1, alarms().size());
        // Two rows remain with one schedule left, so the adapter holds a row besides the
        // schedules.
        assertEquals(2, list.getAdapter().getCount());

        // A reboot: no alarms, a new process; BOOT_COMPLETED arms what was saved.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Cancelling each alarm's operation empties the alarm list the way a reboot does.
            jobs.app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        assertEquals(0, alarms().size());
        jobs.service = null;
        jobs.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The boot broadcast starts the service with the prepare action, which arms only the saved
        // weekly schedule.
        assertEquals("com.galvador.syncdroid.prepare", jobs.runService().getStringExtra("action"));
        assertEquals(1, alarms().size());
        assertEquals(7 * DAY, alarms().get(0).interval);
        assertEquals(Calendar.FRIDAY, at(alarms().get(0).triggerAtTime).get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void refusesAnEmptyNameNoCategoryAndATakenName() throws Exception {
        create("taken", -1, 8, 0);
        ListView form = fillIn("", -1, 8, 0);
        screen.findViewById(R.id.optiontext).performClick();
        assertEquals("schedule name is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) UiJobs.row(form, 0).findViewById(R.id.edit_box_text)).setText("taken");
        screen.findViewById(R.id.optiontext).performClick();
        assertEquals("same name schedule exist", ShadowToast.getTextOfLatestToast());
        // Rows 7 to 10 hold the category checkboxes; clicking each unticks it, leaving none
        // chosen.
        for (int position = 7; position <= 10; position++) {
            UiJobs.row(form, position).findViewById(R.id.check_box_id).performClick();
        }
        screen.findViewById(R.id.optiontext).performClick();
        assertEquals("No option is checked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jobs.app).getNextStartedService());
        assertEquals(1, alarms().size());
    }
}
