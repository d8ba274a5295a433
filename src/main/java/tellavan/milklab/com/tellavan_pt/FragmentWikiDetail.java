/*
 * Shows one wiki entry passed in as a string map: the title in a label and the description HTML in
 * a WebView, with a video iframe placed above it when the entry has a video. The map travels in
 * the fragment arguments and is also written to a static field, and the back key is forwarded to
 * the hosting TabActivity.
 */
package tellavan.milklab.com.tellavan_pt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashMap;

public class FragmentWikiDetail extends Fragment {

    /**
     * Static, so it is shared by all instances and holds whatever the last newInstance or
     * onCreateView call stored.
     */
    static HashMap<String, String> data;

    public static FragmentWikiDetail newInstance(HashMap<String, String> obj) {

        FragmentWikiDetail myFragment = new FragmentWikiDetail();
        data = obj;
        Bundle args = new Bundle();
        // HashMap is Serializable, so the map can live in the arguments Bundle, which survives
        // fragment recreation.
        args.putSerializable("data", obj);
        myFragment.setArguments(args);
        return myFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wiki_detail, container, false);
        data = (HashMap<String, String>) getArguments().getSerializable("data");
        // The view must be focusable and focused to receive key events through its OnKeyListener.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Acting only on ACTION_DOWN stops one press from calling onBackPressedCustom
                // twice, once for the down event and once for the up event.
                if( event.getAction() == KeyEvent.ACTION_DOWN ){
                    if( keyCode == KeyEvent.KEYCODE_BACK ){
                        ((TabActivity)getActivity()).onBackPressedCustom();
                        // just to make sure the back key performs its regular function!

                    }
                }

                return false;
            }
        } );

        TextView lbWiki = v.findViewById(R.id.lbWiki);
        WebView webView = v.findViewById(R.id.webView);
        // JavaScript is enabled so the embedded iframe player can run.
        webView.getSettings().setJavaScriptEnabled(true);
        final String iframe1 = "<iframe width='100%' height='200' frameborder='0'" +
                "src='";
        final String iframe2 = "?modestbranding=1&showinfo=0&fs=0&loop=1'>" +
                "</iframe><br>";

        String html = data.get("description");
        // Skips the iframe when the key is absent or holds the text "null". For a video value X
        // the src becomes X followed by "?modestbranding=1&showinfo=0&fs=0&loop=1".
        if(data.get("video") != null && !data.get("video").equals("null")){
            html = iframe1 + data.get("video") + iframe2 + html;
        }

        lbWiki.setText(data.get("title"));
        // With a null base URL the HTML string is loaded as the page content itself.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        return v;
    }

}
