/*
 * Shows one promotion: its title, its start date and an HTML description in a WebView, with a
 * framed video or image placed above the description. newInstance stores the map both in a static
 * field and in the fragment's arguments, and onCreateView reloads it from the arguments before
 * rendering. The back key is passed to TabActivity.onBackPressedCustom.
 */
package tellavan.milklab.com.tellavan_pt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashMap;

public class FragmentPromotionDetail extends Fragment {
    /**
     * Static, so it is shared by every instance and overwritten by each newInstance and
     * onCreateView.
     */
    static HashMap<String, String> data;

    public static FragmentPromotionDetail newInstance(HashMap<String, String> param) {
        FragmentPromotionDetail fragment = new FragmentPromotionDetail();
        FragmentPromotionDetail.data = param;
        Bundle args = new Bundle();
        // The map goes into the arguments because a HashMap is Serializable. The arguments are
        // what onCreateView reads.
        args.putSerializable("data", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promotion_detail, container, false);
        data = (HashMap<String, String>) getArguments().getSerializable("data");

        // The view must be focusable and focused to receive the key events handled below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        TabActivity act = ((TabActivity) getActivity());
                        act.onBackPressedCustom();
                    }
                }
                // Returning false leaves the event unconsumed, so default back handling still runs
                // after onBackPressedCustom.
                return false;
            }
        });
        TextView label = v.findViewById(R.id.lbPromotion);
        TextView labelDate = v.findViewById(R.id.lbDateCal);

        WebView wv = v.findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);

        String description = data.get("description");

        String url = "";
        // A video takes precedence over an image. The "null" text check skips fields that were
        // JSON null. For example, video "null" with image_path "a.png" frames the image.
        if (data.get("video") != null && !data.get("video").equals("null")) {
            // The value is HTML-escaped before it goes into the src attribute, and the player
            // query string is appended after it.
            url = "<iframe width='100%' height='200' frameborder='0'" +
                    "src='" + TextUtils.htmlEncode(data.get("video")) + "?modestbranding=1&showinfo=0&fs=0&loop=1" + "'>";
            url += "</iframe><br>";
            description = url + description;
        } else if (data.get("image_path") != null && !data.get("image_path").equals("null")) {
            url = "<iframe width='100%' height='200' frameborder='0'" +
                    "src='" + TextUtils.htmlEncode(data.get("image_path")) + "'>";
            url += "</iframe><br>";
            description = url + description;
        }

        labelDate.setText(data.get("from_date"));
        label.setText(data.get("title"));
        // The description is passed as HTML markup, with the frame prepended when one was built.
        wv.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
        return v;
    }
}
