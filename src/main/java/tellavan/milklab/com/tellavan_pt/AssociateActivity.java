/*
 * Collects a pharmacy code and hands it back to RegisterActivity. The click builds a new Bundle
 * from whatever extras started this screen, adds the trimmed code, starts RegisterActivity with it
 * and closes this screen.
 */
package tellavan.milklab.com.tellavan_pt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AssociateActivity extends AppCompatActivity {

    TextView txtPharmacyCode;

    /**
     * Opened by RegisterActivity with the form's extras; they go back to it unchanged, with the
     * pharmacy code added, so the form comes back filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associate);
        txtPharmacyCode = findViewById(R.id.txtPharmacyCode);

        Button btAssociate = findViewById(R.id.btAssociate);
        btAssociate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AssociateActivity.this, RegisterActivity.class);
                Bundle bundle = new Bundle();
                // Started without extras, getExtras() gives null, so only the pharmacy code is
                // sent.
                if (getIntent().getExtras() != null) {
                    bundle.putAll(getIntent().getExtras());
                }
                // Put after putAll, so it replaces any "pharmacy" value already among the copied
                // extras.
                bundle.putString("pharmacy", txtPharmacyCode.getText().toString().trim());
                intent.putExtras(bundle);
                startActivity(intent);
                // This screen is closed, so back from RegisterActivity does not return to it.
                finish();
            }
        });
    }
}
