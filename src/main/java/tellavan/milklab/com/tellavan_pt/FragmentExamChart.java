/*
 * Draws a line chart of one exam code's numeric results for a patient. newInstance puts the code
 * and the patient id in the arguments. onCreateView reads them, titles the screen with the code
 * and starts ChartExecute. That task posts the patient id and keeps each record whose test JSON
 * has this code, turning its date and value into a DataPoint. It sorts the points by date, and on
 * the main thread adds them as one series with date labels and an x axis fitted to the first and
 * last point.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values of one exam code over time, from the same exams that FragmentProfile lists.
 */
public class FragmentExamChart extends Fragment {

    String EXAM_URL = "https://lab.example/mobile_exams";
    String code;
    String userID;
    private ProgressDialog pDialog;
    GraphView graph;

    public static FragmentExamChart newInstance(String pCode, String pUserID) {
        FragmentExamChart myFragment = new FragmentExamChart();
        Bundle args = new Bundle();
        args.putString("code", pCode);
        args.putString("userID", pUserID);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exam_chart, container, false);
        TabActivity.goBackOnBackKey(this, v);
        code = getArguments().getString("code");
        userID = getArguments().getString("userID");
        ((TextView) v.findViewById(R.id.lbChart)).setText(code);
        graph = v.findViewById(R.id.graph);
        // Started on each view creation, so coming back to this fragment loads the points again.
        new ChartExecute().execute();
        return v;
    }

    class ChartExecute extends AsyncTask<String, String, List<DataPoint>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Carregando gráfico...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Posts the patient id and keeps the dated values of this code, oldest first
         */
        protected List<DataPoint> doInBackground(String... args) {
            List<DataPoint> points = new ArrayList<DataPoint>();
            try {
                // The answer must be a JSON array; anything else goes to the outer catch, which
                // returns the empty list, so nothing is drawn.
                JSONArray json = new JSONArray(JSONParser.post(EXAM_URL, new JSONObject().put("patient_id", userID)));
                // Only the day part is parsed, so a date like "2026-12-01" becomes the start of
                // that day and serves as the point's x.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                for (int x = 0; x < json.length(); x++) {
                    JSONObject o = json.getJSONObject(x);
                    // a value that is not a number, or an undated one, has no place on the chart
                    try {
                        // test holds JSON text with a code; a record whose test is not such JSON
                        // is also skipped by the inner catch.
                        if (new JSONObject(o.getString("test")).getString("code").equals(code))
                            points.add(new DataPoint(sdf.parse(o.getString("date")), Double.parseDouble(o.getString("value"))));
                    } catch (Exception e) {
                    }
                }
                // Sorting by x puts the oldest point first, which the series and the bounds below
                // use. For example, 130 on 2026-12-01 and 95 on 2026-10-01 come out as 95, then
                // 130.
                Collections.sort(points, new Comparator<DataPoint>() {
                    public int compare(DataPoint a, DataPoint b) {
                        return Double.compare(a.getX(), b.getX());
                    }
                });
            } catch (Exception ex) {
                Log.i("ERROR", ex.getMessage());
            }
            return points;
        }

        protected void onPostExecute(List<DataPoint> points) {
            if (getView() == null)
                return;
            pDialog.dismiss();
            // With no points the graph stays empty; points.get(0) below would fail on an empty
            // list.
            if (points.isEmpty())
                return;
            graph.addSeries(new LineGraphSeries<DataPoint>(points.toArray(new DataPoint[0])));
            graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity()));
            graph.getGridLabelRenderer().setNumHorizontalLabels(3);
            // Manual bounds fit the x axis exactly from the oldest point to the newest; with a
            // single point, min and max are equal.
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(points.get(0).getX());
            graph.getViewport().setMaxX(points.get(points.size() - 1).getX());
        }
    }
}
