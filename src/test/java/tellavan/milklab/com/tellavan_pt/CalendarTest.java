/*
 * Robolectric tests of the calendar tab (index 2) and its add screen. Entries are saved with
 * Lab.post. The test then finds the calendar's day cells by walking the view tree, reads their
 * dates by reflection and checks which ones carry a DotSpan. It also checks which titles the list
 * shows and what the day, month and year labels say. Two days are used, today and another day of
 * the same month, so both are laid out in the month shown first.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tellavan.milklab.com.tellavan_pt.Lab.alert;
import static tellavan.milklab.com.tellavan_pt.Lab.click;
import static tellavan.milklab.com.tellavan_pt.Lab.shown;
import static tellavan.milklab.com.tellavan_pt.Lab.tab;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Uses the same yyyy-MM-dd form as the app's days, so dates compare as plain strings.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private final Calendar other = Calendar.getInstance();
    private final String today = day.format(other.getTime());

    public CalendarTest() {
        // another day of this month, so that the calendar shows both
        other.add(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_MONTH) > 15 ? -3 : 3);
    }

    /** The calendar's day cells (DayView is not public) of the months it has laid out. */
    private static List<TextView> cells(View view, List<TextView> into) {
        // Matched by simple class name because DayView cannot be referenced; each matching view is
        // cast to TextView.
        if (view.getClass().getSimpleName().equals("DayView")) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private String date(TextView cell) throws Exception {
        // getDate is called by reflection for the same reason; setAccessible lets it run although
        // its class is not public.
        Method getDate = cell.getClass().getMethod("getDate");
        getDate.setAccessible(true);
        return day.format(((CalendarDay) getDate.invoke(cell)).getDate());
    }

    private Set<String> dots(TabActivity activity) throws Exception {
        Set<String> dotted = new HashSet<>();
        for (TextView cell : cells(activity.findViewById(R.id.calendarView), new ArrayList<>())) {
            CharSequence text = cell.getText();
            // A cell counts as dotted when its text carries at least one DotSpan; plain text is
            // not Spanned and counts as no dot.
            if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), DotSpan.class).length > 0) {
                dotted.add(date(cell));
            }
        }
        return dotted;
    }

    private void pick(TabActivity activity, String wanted) throws Exception {
        for (TextView cell : cells(activity.findViewById(R.id.calendarView), new ArrayList<>())) {
            // Hidden cells are skipped. The first visible cell with the wanted date is clicked,
            // and if there is none the test fails.
            if (cell.getVisibility() == View.VISIBLE && date(cell).equals(wanted)) {
                click(cell);
                return;
            }
        }
        throw new AssertionError("no cell for " + wanted);
    }

    private static List<Object> titles(TabActivity activity) {
        ListView list = activity.findViewById(R.id.calendarListView);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list row is a map, and only its "title" value is compared.
            titles.add(((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
        }
        return titles;
    }

    private static String text(TabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void entriesGetDotsTodayIsListedAndPickingADayFiltersAndSetsTheLabels() throws Exception {
        String patientId = Lab.patient("PH01").getString("id");
        String otherDay = day.format(other.getTime());
        // One entry today and one on the other day, each with a time, in the from_date form the
        // add screen sends.
        Lab.post("/mobile_calendar_save", new JSONObject().put("patient_id", patientId)
                .put("title", "Glicose").put("from_date", today + " 10:00"));
        Lab.post("/mobile_calendar_save", new JSONObject().put("patient_id", patientId)
                .put("title", "Colesterol").put("from_date", otherDay + " 08:30"));

        TabActivity activity = tab(2);
        // Both days get a dot, but before any day is picked only today's entry is listed.
        assertEquals(new HashSet<>(Arrays.asList(today, otherDay)), dots(activity));
        assertEquals(Arrays.asList("Exam Glicose em Farmácia Central"), titles(activity));

        // Picking the other day replaces the list with its entry and sets the labels; the month
        // label is the full month name in the pt-PT locale.
        pick(activity, otherDay);
        assertEquals(Arrays.asList("Exam Colesterol em Farmácia Central"), titles(activity));
        assertEquals(String.valueOf(other.get(Calendar.DAY_OF_MONTH)), text(activity, R.id.lbGiorno));
        assertEquals(new SimpleDateFormat("MMMM", new Locale("pt", "PT")).format(other.getTime()), text(activity, R.id.lbMese));
        assertEquals(String.valueOf(other.get(Calendar.YEAR)), text(activity, R.id.lbAnno));
    }

    @Test
    public void anEntryAddedOnThePickedDayIsListedThereWithItsDotAndAnEmptyNameIsRefused() throws Exception {
        String patientId = Lab.patient("PH01").getString("id");
        String otherDay = day.format(other.getTime());
        TabActivity activity = tab(2);
        // The day is picked first, because the add screen takes the picked day and not the month
        // on show.
        pick(activity, otherDay);
        // swiping to another month keeps the picked day for the add screen
        ((MaterialCalendarView) activity.findViewById(R.id.calendarView)).goToNext();
        click(activity.findViewById(R.id.btAdd));
        assertTrue(shown(activity) instanceof FragmentCalendarAdd);
        assertEquals(otherDay, text(activity, R.id.lbDay));

        // Saving with an empty name gives the alert, and the server list for the patient stays
        // empty.
        click(activity.findViewById(R.id.btSave));
        assertEquals("Nome do exame é obrigatório", alert());
        assertEquals(0, Lab.list("/mobile_calendar", patientId).length());

        ((TextView) activity.findViewById(R.id.txtExam)).setText("Hemograma");
        ((TextView) activity.findViewById(R.id.txtTime)).setText("07:45");
        // With a name and a time set, the save posts from_date as the picked day, a space and the
        // time.
        click(activity.findViewById(R.id.btSave));
        assertEquals(otherDay + " 07:45", Lab.list("/mobile_calendar", patientId).getJSONObject(0).getString("from_date"));
        // After the save the calendar is back on screen, and only the new entry's day is dotted.
        assertTrue(shown(activity) instanceof FragmentCalendar);
        assertEquals(new HashSet<>(Arrays.asList(otherDay)), dots(activity));
        // Picked again so the list shows that day instead of today.
        pick(activity, otherDay);
        assertEquals(Arrays.asList("Exam Hemograma em Farmácia Central"), titles(activity));
    }
}
