/*
 * Runs a nine-step introduction, where each step shows a heading, a subtitle and an image. step
 * indexes three parallel arrays, and the forward and back buttons move it by one and hide at the
 * ends, so step stays within 0 to 8. The skip button opens MenuActivity, and the system back key
 * does nothing here.
 */
package tellavan.milklab.com.tellavan_pt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {

    TextView txtTesto1;
    TextView txtTesto2;
    ImageView imgStep;
    TextView btIndietro;
    TextView btAvanti;
    TextView btSalta;
    /**
     * Index into the three arrays, 0 to 8; the buttons hide at the bounds, and an invisible button
     * takes no clicks, so no click can push it out of range.
     */
    int step = 0;
    /**
     * The arrays run parallel with nine entries each; adding a step means extending each one and
     * changing the bound 8 in the forward listener.
     */
    String[] aTesto1 = new String[9];
    String[] aTesto2 = new String[9];
    String[] aImages = new String[9];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        aTesto2[0] = "O aplicativo revolucionário para seus exames de sangue";
        aTesto2[1] = "registrar e depois...";
        aTesto2[2] = "...e comece a usar o aplicativo";
        aTesto2[3] = "Seu perfil está sempre atualizado";
        aTesto2[4] = "Tire os resultados dos seus testes com você";
        aTesto2[5] = "Professor virtual e suporte de vídeo";
        aTesto2[6] = "Programe seus testes";
        aTesto2[7] = "Resultados de teste e valores de referência";
        aTesto2[8] = "Serviços e dias promocionais em andamento";

        aTesto1[0] = "Bem-vindo!";
        aTesto1[1] = "Estamos prontos...";
        aTesto1[2] = "...associado ao seu profissional de confiança...";
        aTesto1[3] = "Serviços Vitalab";
        aTesto1[4] = "Serviços Vitalab";
        aTesto1[5] = "Serviços Vitalab";
        aTesto1[6] = "Serviços Vitalab";
        aTesto1[7] = "Serviços Vitalab";
        aTesto1[8] = "Serviços Vitalab";

        // Drawable resource names, resolved to ids at runtime with getIdentifier.
        aImages[0] = "step1";
        aImages[1] = "step2";
        aImages[2] = "step3";
        aImages[3] = "step4";
        aImages[4] = "step5";
        aImages[5] = "step6";
        aImages[6] = "step7";
        aImages[7] = "step8";
        aImages[8] = "step9";

        txtTesto1 = findViewById(R.id.txtTesto1);
        txtTesto2 = findViewById(R.id.txtTesto2);
        imgStep = findViewById(R.id.imgStep);

        txtTesto1.setText(aTesto1[step]);
        txtTesto2.setText(aTesto2[step]);
        // getIdentifier returns 0 when no drawable has that name.
        int imageId = getResources().getIdentifier(aImages[step], "drawable", this.getPackageName());
        imgStep.setImageResource(imageId);

        btIndietro = findViewById(R.id.btIndietro);
        // The screen opens at step 0, so there is nothing to go back to.
        btIndietro.setVisibility(View.INVISIBLE);
        btAvanti = findViewById(R.id.btAvanti);

        btAvanti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step++;
                // Reaching the last index hides the forward button.
                if(step == 8){
                    btAvanti.setVisibility(View.INVISIBLE);
                }
                // After any forward move step is at least 1, so going back is possible.
                btIndietro.setVisibility(View.VISIBLE);

                txtTesto1.setText(aTesto1[step]);
                txtTesto2.setText(aTesto2[step]);
                // Picks the drawable directly rather than by name; these match aImages, for
                // example step 3 shows step4.
                if(step == 0){imgStep.setImageResource(R.drawable.step1);}
                if(step == 1){imgStep.setImageResource(R.drawable.step2);}
                if(step == 2){imgStep.setImageResource(R.drawable.step3);}
                if(step == 3){imgStep.setImageResource(R.drawable.step4);}
                if(step == 4){imgStep.setImageResource(R.drawable.step5);}
                if(step == 5){imgStep.setImageResource(R.drawable.step6);}
                if(step == 6){imgStep.setImageResource(R.drawable.step7);}
                if(step == 7){imgStep.setImageResource(R.drawable.step8);}
                if(step == 8){imgStep.setImageResource(R.drawable.step9);}
            }
        });
        btIndietro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step--;
                // Back at the first step, the back button hides.
                if(step == 0){
                    btIndietro.setVisibility(View.INVISIBLE);
                }
                // After a backward move step is at most 7, so moving forward is possible again.
                btAvanti.setVisibility(View.VISIBLE);

                txtTesto1.setText(aTesto1[step]);
                txtTesto2.setText(aTesto2[step]);
                int imageId = getResources().getIdentifier(aImages[step], "drawable", getPackageName());
                imgStep.setImageResource(imageId);
            }
        });
        btSalta = findViewById(R.id.btSalta);
        btSalta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the menu without finishing this activity, which stays in the task's stack.
                Intent myIntent = new Intent(InfoActivity.this, MenuActivity.class);
                InfoActivity.this.startActivity(myIntent);
            }
        });
    }

    /**
     * Swallowing the back key means leaving this screen only through the skip button.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
