/*
 * Lists the results of one exam group and colours each value by whether it is out of range.
 * newInstance copies the exams into the arguments. onCreateView reads them back, turns each Exam
 * into a map of display strings, and binds the maps through a SimpleAdapter whose getView paints
 * the value red or green.
 */
package tellavan.milklab.com.tellavan_pt;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The exams of one group (one scan), each with its test, value and unit, range and date.
 */
public class FragmentExamDetail extends Fragment {

    List<Exam> data;

    /** The group is kept in the arguments, so the fragment can be made again from them. */
    public static FragmentExamDetail newInstance(List<Exam> exams) {
        FragmentExamDetail myFragment = new FragmentExamDetail();
        Bundle args = new Bundle();
        // Copied into an ArrayList because putSerializable needs a Serializable value, and the
        // List interface is not one; the Exam elements must be serializable too.
        args.putSerializable("data", new ArrayList<Exam>(exams));
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exam_detail, container, false);
        TabActivity.goBackOnBackKey(this, v);
        data = (List<Exam>) getArguments().getSerializable("data");

        final ArrayList<HashMap<String, String>> examItems = new ArrayList<HashMap<String, String>>();
        for (Exam exam : data) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // test is the JSON text that the server gives ({"code", "title"}), or a bare code
            String title = exam.test;
            try {
                // When parsing fails, the bare text stays as the title; for example, "GLU" is
                // shown as GLU.
                title = new JSONObject(exam.test).getString("title");
            } catch (Exception e) {
            }
            hashMap.put("test", title);
            // Joins value and unit with a space, e.g. "130" and "mg/dL" give "130 mg/dL"; with an
            // empty unit the text ends in a space.
            hashMap.put("value", exam.value + " " + exam.unit);
            hashMap.put("range", exam.range);
            hashMap.put("date", exam.date);
            // Stored as "true" or "false" text because the adapter's maps hold strings; getView
            // turns it back with Boolean.valueOf.
            hashMap.put("out_of_range", String.valueOf(exam.out_of_range));
            examItems.add(hashMap);
        }

        // out_of_range is not in from, so it has no view of its own and only drives the colour.
        String[] from = {"test", "value", "range", "date"};
        int[] to = {R.id.testExam, R.id.valueExam, R.id.rangeExam, R.id.dateExam};
        SimpleAdapter adapter = new SimpleAdapter(getContext(), examItems, R.layout.exam_detail_list_view, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView value = view.findViewById(R.id.valueExam);
                // Every row gets a colour here, because a recycled row view would otherwise keep
                // the colour of its last row.
                if (Boolean.valueOf(examItems.get(position).get("out_of_range")))
                    value.setTextColor(Color.RED);
                else
                    value.setTextColor(Color.GREEN);
                return view;
            }
        };
        ListView listView = v.findViewById(R.id.listExamDetail);
        listView.setAdapter(adapter);
        return v;
    }
}
