/*
 * Shows a month calendar of a patient's scheduled exams and lists the entries for the selected
 * day. When the view is created, it fills the day, month and year labels with today, reads the
 * patient id from shared preferences and starts CalendarExecute, which posts that id to
 * CALENDAR_URL and parses the returned JSON array. onPostExecute turns each entry into a map of
 * title and from_date in arrayList, then wires the date listeners and a decorator that dots days
 * with entries. filterCalendar shows the entries whose from_date starts with chkDt, the selected
 * day, and depends on arrayList and calendarListView, which onPostExecute sets first.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCalendar extends Fragment {
    TextView lbGiorno;
    TextView lbMese;
    TextView lbAnno;
    MaterialCalendarView calendarView;
    CalendarDay today;
    ListView calendarListView;

    String CALENDAR_URL = "https://calendar.example/mobile_calendar";

    private ProgressDialog pDialog;

    private ArrayList<HashMap<String, String>> arrayList;
    private ArrayList<HashMap<String, String>> arrayListFiltered;
    SimpleAdapter simpleAdapter;
    /**
     * Sent as patient_id; stays "0" when the stored data has no id or cannot be parsed.
     */
    String userID = "0";

    /**
     * The selected day as yyyy-MM-dd; it is the filter prefix for the list and the day handed to
     * FragmentCalendarAdd.
     */
    String chkDt = "";

    public static FragmentCalendar newInstance() {
        FragmentCalendar f = new FragmentCalendar();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        today = CalendarDay.today();
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        lbGiorno = view.findViewById(R.id.lbGiorno);
        lbMese = view.findViewById(R.id.lbMese);
        lbAnno = view.findViewById(R.id.lbAnno);
        Date date = new Date();
        // This locale gives Portuguese month names, while the day and year labels use numeric
        // patterns.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", new Locale("pt", "PT"));
        lbGiorno.setText(DateFormat.format("dd", date));
        lbMese.setText(sdf.format(date));
        lbAnno.setText(DateFormat.format("yyyy", date));
        chkDt = (String) DateFormat.format("yyyy-MM-dd", date);

        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setTopbarVisible(false);
        calendarView.setTileSizeDp(45);

        SharedPreferences prefs = getContext().getSharedPreferences("TELLAVAN", Context.MODE_PRIVATE);

        try {
            // The "data" preference is expected to hold a JSON object with an "id"; with the "{}"
            // default, getString throws, the empty catch swallows it and userID keeps its value.
            JSONObject dados = new JSONObject(prefs.getString("data", "{}"));
            userID = dados.getString("id");
        } catch(Exception ex) {}

        final Button btAdd = view.findViewById(R.id.btAdd);
        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes whatever day is selected at the time of the tap, and adds the swap to the
                // back stack so Back returns here.
                Fragment fragment = FragmentCalendarAdd.newInstance(chkDt);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_layout, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Because this runs in onCreateView, the entries are fetched again each time the view is
        // created.
        new CalendarExecute().execute();

        return view;
    }

    /**
     * The varargs of execute are not read; the task takes userID and CALENDAR_URL from the
     * fragment.
     */
    class CalendarExecute extends AsyncTask<String, String, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Carregando calendário...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Posts the patient id and reads the calendar entries as a JSON array
         */
        protected JSONArray doInBackground(String... args) {
            JSONArray jObjResult = new JSONArray();
            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL(CALENDAR_URL);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // A chunk length of 0 uses the default size, so the body is streamed in chunks
                // without a Content-Length header.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.connect();

                JSONObject jsonParam = new JSONObject();
                // The request body is the single object {"patient_id": userID}.
                jsonParam.put("patient_id", userID);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(jsonParam.toString());
                wr.flush();
                wr.close();

                // getResponseCode waits for the response; for an error status, getInputStream
                // below throws, so the catch leaves the empty array to be returned.
                Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
                Log.i("MSG", urlConnection.getResponseMessage());

                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());

                ByteArrayOutputStream result = new ByteArrayOutputStream();
                int numCharsRead;
                byte[] byteArray = new byte[1024];
                // Copies the body in blocks of up to 1024 bytes until read returns -1 at the end
                // of the stream.
                while (true) {
                    numCharsRead = in.read(byteArray);

                    if (-1 == numCharsRead) {
                        break;
                    }
                    result.write(byteArray, 0, numCharsRead);
                }
                Log.i("RES", result.toString());
                pDialog.dismiss();

                // The body must be a JSON array; any other text throws and, like every failure in
                // this try, leaves jObjResult as the empty array, so the list and the dots stay
                // empty.
                jObjResult = new JSONArray(result.toString());

            } catch (Exception ex) {
                Log.e("ERR", String.valueOf(ex.getMessage()));
            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return jObjResult;

        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(JSONArray result) {
            // The view is gone when the fragment was torn down while the request ran; returning
            // here avoids looking up views that no longer exist.
            if (getView() == null) {
                return;
            }
            // dismiss the dialog
            pDialog.dismiss();

            try {


                // The list view is first assigned here, so filterCalendar cannot run before this
                // point.
                calendarListView = getView().findViewById(R.id.calendarListView);
                arrayList= new ArrayList<HashMap<String, String>>();

                // Each element needs a "test" object with a title, a "pharmacy" object with a
                // name, and a from_date; a missing key throws, and the catch at the end then skips
                // filtering, the listeners and the decorator.
                for (int i=0; i<result.length(); i++){
                    JSONObject c = result.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();

                    JSONObject exam = c.getJSONObject("test");
                    JSONObject pharmacy = c.getJSONObject("pharmacy");

                    // An entry with test title T and pharmacy name P becomes "Exam T em P".
                    map.put("title", "Exam " + exam.getString("title") + " em " + pharmacy.getString("name"));
                    map.put("from_date", c.getString("from_date"));
                    arrayList.add(map);
                }

                // The first filter uses the chkDt set in onCreateView, so the list opens on
                // today's entries.
                filterCalendar();
                Calendar l = Calendar.getInstance();
                // Marks today in the widget before the date listener below is registered, so this
                // selection does not run that handler.
                calendarView.setDateSelected(l.getTime(), true);

                calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                    @Override
                    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                        // The code adds 1 to getMonth(), which treats it as zero-based. A
                        // getMonth() of 0 with day 7 gives "-01-07". Only the month label changes
                        // here; the selected day in chkDt and the list stay as they are.
                        String chkMonth = date.getYear() + "-" + String.format("%02d", (date.getMonth() + 1)) + "-" + String.format("%02d", date.getDay());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date convertedDate = sdf.parse(chkMonth);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM", new Locale("pt", "PT"));
                            lbMese.setText(sdf2.format(convertedDate));
                        } catch(Exception ex){
                        }

                    }
                });

                calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                        // Builds the string the same way as the month handler; getMonth() 2 with
                        // day 5 gives month part 03 and day part 05, the yyyy-MM-dd form that
                        // filterCalendar matches against from_date.
                        chkDt = date.getYear() + "-" + String.format("%02d", (date.getMonth() + 1)) + "-" + String.format("%02d", date.getDay());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date convertedDate = sdf.parse(chkDt);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM", new Locale("pt", "PT"));
                            lbMese.setText(sdf2.format(convertedDate));
                        } catch(Exception ex){
                        }
                        // Unlike the "dd" pattern used at start, the day is not zero-padded here,
                        // so day 5 shows as 5.
                        lbGiorno.setText(String.valueOf(date.getDay()));
                        lbAnno.setText(String.valueOf(date.getYear()));
                        filterCalendar();
                    }
                });

                // Decides for each drawn day whether to add a dot, reading arrayList as it was
                // filled above.
                calendarView.addDecorator(new DayViewDecorator() {
                    @Override
                    public boolean shouldDecorate(CalendarDay day) {
                        boolean hasEntry= false;
                        // Formats the drawn day as yyyy-MM-dd; an entry whose from_date has a time
                        // after the date part still matches by prefix.
                        String chkDay = new SimpleDateFormat("yyyy-MM-dd").format(day.getDate());
                        // Scans every entry for each drawn day and keeps going after a match; the
                        // result says only whether any entry matched.
                        for (int i=0; i<arrayList.size(); i++){
                            if (arrayList.get(i).get("from_date").startsWith(chkDay)) {
                                hasEntry = true;
                            }
                        }
                        return hasEntry;
                    }
                    @Override
                    public void decorate(DayViewFacade view) {
                        // Draws a blue dot of radius 5 under each matching day.
                        view.addSpan(new DotSpan(5, Color.BLUE));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds a new adapter on each call rather than updating the old one; when no entry matches
     * the day, the list shows empty.
     */
    public void filterCalendar() {
        arrayListFiltered= new ArrayList<HashMap<String, String>>();
        for (int i=0; i<arrayList.size(); i++){
            // A prefix match, so an entry whose from_date is chkDt followed by a time still
            // counts.
            if (arrayList.get(i).get("from_date").startsWith(chkDt)) {
                // Replaces the stored from_date with the bare day, so the row shows only the date;
                // the map is shared with arrayList, and the shortened value still matches the same
                // day later.
                arrayList.get(i).put("from_date", chkDt);
                arrayListFiltered.add(arrayList.get(i));
            }
        }
        // The key order matches the view order: title goes to titleCalendar and from_date to
        // shortTextCalendar.
        String[] from = {"title", "from_date"};
        int[] to = {R.id.titleCalendar, R.id.shortTextCalendar};

        simpleAdapter = new SimpleAdapter(getContext(), arrayListFiltered, R.layout.calendar_list_view, from, to);

        calendarListView.setAdapter(simpleAdapter);
    }
}
