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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
    static String code;
    static String userID;
    private ProgressDialog pDialog;
    GraphView graph;

    public static FragmentExamChart newInstance(String pCode, String pUserID) {
        FragmentExamChart myFragment = new FragmentExamChart();
        code = pCode;
        userID = pUserID;
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exam_chart, container, false);
        TabActivity.goBackOnBackKey(this, v);
        ((TextView) v.findViewById(R.id.lbChart)).setText(code);
        graph = (GraphView) v.findViewById(R.id.graph);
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
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(EXAM_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                JSONObject data = new JSONObject();
                data.put("patient_id", userID);
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(data.toString());
                os.flush();
                os.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String inputLine;
                while ((inputLine = br.readLine()) != null)
                    sb.append(inputLine);

                JSONArray json = new JSONArray(sb.toString());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                for (int x = 0; x < json.length(); x++) {
                    JSONObject o = json.getJSONObject(x);
                    // a value that is not a number, or an undated one, has no place on the chart
                    try {
                        if (new JSONObject(o.getString("test")).getString("code").equals(code))
                            points.add(new DataPoint(sdf.parse(o.getString("date")), Double.parseDouble(o.getString("value"))));
                    } catch (Exception e) {
                    }
                }
                Collections.sort(points, new Comparator<DataPoint>() {
                    public int compare(DataPoint a, DataPoint b) {
                        return Double.compare(a.getX(), b.getX());
                    }
                });
            } catch (Exception ex) {
                Log.i("ERROR", ex.getMessage());
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return points;
        }

        protected void onPostExecute(List<DataPoint> points) {
            pDialog.dismiss();
            if (points.isEmpty())
                return;
            graph.addSeries(new LineGraphSeries<DataPoint>(points.toArray(new DataPoint[0])));
            graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity()));
            graph.getGridLabelRenderer().setNumHorizontalLabels(3);
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(points.get(0).getX());
            graph.getViewport().setMaxX(points.get(points.size() - 1).getX());
        }
    }
}
