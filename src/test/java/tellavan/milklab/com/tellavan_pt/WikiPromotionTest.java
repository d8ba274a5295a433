/*
 * Opens the wiki and promotion tabs against the local LabServer and checks their two-row lists. It
 * opens a row into its detail fragment and reads the HTML the detail loads into its WebView: an
 * iframe with the video or image, followed by the text. It also checks what a recreate shows once
 * a detail's static data is gone, and that the older Wiki and Promotion activities close their
 * loading dialog.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tellavan.milklab.com.tellavan_pt.Lab.open;
import static tellavan.milklab.com.tellavan_pt.Lab.settle;
import static tellavan.milklab.com.tellavan_pt.Lab.shown;
import static tellavan.milklab.com.tellavan_pt.Lab.tab;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WikiPromotionTest {

    private static String html(TabActivity activity) {
        // Robolectric's WebView shadow keeps the data passed to the last loadDataWithBaseURL call,
        // which is the page the detail built.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theWikiListsTheDataFileAndAnItemOpensItsDetail() throws Exception {
        TabActivity activity = tab(1);
        ListView list = activity.findViewById(R.id.wikiListView);
        assertEquals(2, list.getCount());
        // Each row is a map; row 0 is titled Glicose, and row 1, opened below, Colesterol.
        assertEquals("Glicose", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));

        open(list, 1);
        assertTrue(shown(activity) instanceof FragmentWikiDetail);
        assertEquals("Colesterol", ((TextView) activity.findViewById(R.id.lbWiki)).getText().toString());
        // The link is matched only up to its "?", so whatever parameters follow it are not fixed
        // by this check.
        assertTrue(html(activity).startsWith("<iframe width='100%' height='200' frameborder='0'src='https://video.example/colesterol?"));
        assertTrue(html(activity).endsWith("<p>Jejum de 12 horas antes da coleta.</p>"));

        // TabActivity ignores the back key: the detail's own key listener goes back to the list
        shown(activity).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // settle idles the main looper, so the return to the list has taken effect before the
        // check.
        settle();
        assertTrue(shown(activity) instanceof FragmentWiki);

        // a process killed in the background loses the static data; the detail is made again from its arguments
        open((ListView) activity.findViewById(R.id.wikiListView), 0);
        FragmentWikiDetail.data = null;
        // With the static data cleared, the recreated activity shows the list rather than the
        // detail.
        assertTrue(shown((TabActivity) Lab.turn()) instanceof FragmentWiki);
    }

    @Test
    public void promotionsListAndAnItemOpensItsDetailWithTheVideoOrTheImage() throws Exception {
        TabActivity activity = tab(4);
        ListView list = activity.findViewById(R.id.promotionListView);
        assertEquals(2, list.getCount());

        open(list, 1);
        assertTrue(shown(activity) instanceof FragmentPromotionDetail);
        assertEquals("Dia da glicose", ((TextView) activity.findViewById(R.id.lbPromotion)).getText().toString());
        assertEquals("2026-12-07", ((TextView) activity.findViewById(R.id.lbDateCal)).getText().toString());
        // An image promotion puts the image URL itself in the iframe, with no parameters.
        assertTrue(html(activity).startsWith("<iframe width='100%' height='200' frameborder='0'src='https://images.example/glicose.png'>"));

        // A fresh tab is started to reach the list again, rather than leaving the detail.
        activity = tab(4);
        open((ListView) activity.findViewById(R.id.promotionListView), 0);
        // Row 0 is a video promotion: its iframe carries the player parameters, and the page ends
        // with its description.
        assertTrue(html(activity).contains("src='https://video.example/coracao?modestbranding=1"));
        assertTrue(html(activity).endsWith("<p>Exame de colesterol pela metade do preço.</p>"));

        FragmentPromotionDetail.data = null;
        // The promotion detail behaves like the wiki one: with its static data gone, the recreate
        // shows the list.
        assertTrue(shown((TabActivity) Lab.turn()) instanceof FragmentPromotion);
    }

    @Test
    public void theEarlierListActivitiesCloseTheirLoadingDialog() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Wiki.class, Promotion.class)) {
            Lab.start(type, new Intent(RuntimeEnvironment.getApplication(), type));
            // After Lab.start has settled the activity's tasks, the latest dialog, its loading
            // one, must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
