/*
 * Start screen that chooses its route from the stored preferences. A stored patient sends it
 * straight to MenuActivity and it closes itself; otherwise it inflates its layout and a button
 * opens RegisterActivity.
 */
package tellavan.milklab.com.tellavan_pt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    /**
     * A patient stored by RegisterActivity (prefs "TELLAVAN", key "data") goes straight on to
     * MenuActivity; without one, the register button is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences myPrefs = getSharedPreferences("TELLAVAN", MODE_PRIVATE);
        // Only the key's presence is checked, not what it holds.
        if (myPrefs.contains("data")) {
            Intent myIntent = new Intent(MainActivity.this, MenuActivity.class);
            MainActivity.this.startActivity(myIntent);
            finish();
            // return skips setContentView, so the layout is never inflated for a stored patient.
            return;
        }
        setContentView(R.layout.activity_main);

        Button btRegister = findViewById(R.id.btRegister);
        btRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, RegisterActivity.class);
                // This activity stays open beneath RegisterActivity.
                MainActivity.this.startActivity(myIntent);
            }
        });
    }
}
