/*
 * Menu of six buttons, each opening TabActivity with an "index" extra that picks its tab.
 */
package tellavan.milklab.com.tellavan_pt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MenuActivity extends AppCompatActivity {

    // Each button opens TabActivity on the tab of the index beside it.
    static final int[] BUTTONS = {R.id.btMenuWiki, R.id.btMenuCalendar, R.id.btMenuProfile,
            R.id.btMenuExams, R.id.btMenuPromotion, R.id.btMenuScan};
    /**
     * Matched to BUTTONS by position, so both arrays must keep the same length and order. The
     * exams button gets 99, the index the tests pass to open the exams list.
     */
    static final int[] INDEXES = {1, 2, 3, 99, 4, 5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied into a final local so each listener keeps its own index; the loop variable i
            // cannot be captured by the inner class.
            final int index = INDEXES[i];
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(MenuActivity.this, TabActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", index);
                    myIntent.putExtras(bundle);
                    MenuActivity.this.startActivity(myIntent);
                }
            });
        }
    }
}
