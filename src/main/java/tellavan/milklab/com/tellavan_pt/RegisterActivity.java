/*
 * Collects a patient's registration details from a form, requires name, email, password, pharmacy
 * and privacy acceptance, and posts them as JSON to the registry URL on a background task. The
 * click handlers copy form values into string fields, and RegisterExecute reads those fields. On
 * an OK status the task stores the server's "data" value in shared preferences and opens
 * InfoActivity. Otherwise it leaves an error text in msg for onPostExecute to show. The form can
 * be handed to AssociateActivity in an intent bundle and refilled from the extras this activity is
 * started with.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    // JSON Parser
    JSONParser jsonParser = new JSONParser();

    // url create patient
    private static final String REGISTER_URL = "https://registry.example/mobile_patient";

    /**
     * These fields are shared by the click handlers and RegisterExecute. A handler fills them from
     * the form before the task starts, and doInBackground then reads them from its worker thread.
     */
    String name = "", surname = "", email = "", password = "", age = "", sex = "";
    /**
     * pharmacy is never read from the form. It is assigned only from the incoming "pharmacy"
     * extra, so without that extra it stays empty and submission is refused.
     */
    String weight = "", height = "", pharmacy = "";
    /**
     * An empty msg means no error to show. doInBackground sets it on failure or on a non-OK
     * status, and onPostExecute shows it and empties it again.
     */
    String msg = "";
    TextView txtRegisterName, txtRegisterSurname, txtRegisterEmail, txtRegisterPassword,
            txtRegisterAge, txtFarmacia, txtRegisterPeso, txtRegisterAltezza;
    /**
     * Checked means "M" and unchecked means "F" wherever sex is read or restored.
     */
    Switch cbRegisterSex;

    // Progress Dialog
    private ProgressDialog pDialog;

    /**
     * Submission needs this flag to be true. It becomes true through the privacy dialog's Ok
     * button or the "privacy" extra, and it is passed on in the bundle for AssociateActivity.
     */
    boolean chkPrivacy = false;
    /** Chiamato quando l'attività è prima creata. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        txtRegisterName = findViewById(R.id.txtRegisterName);
        txtRegisterSurname = findViewById(R.id.txtRegisterSurname);
        txtRegisterEmail = findViewById(R.id.txtRegisterEmail);
        txtRegisterPassword = findViewById(R.id.txtRegisterPassword);
        txtRegisterAge = findViewById(R.id.txtRegisterAge);
        cbRegisterSex = findViewById(R.id.cbRegisterSex);
        txtFarmacia = findViewById(R.id.txtFarmacia);
        txtRegisterPeso = findViewById(R.id.txtPeso);
        txtRegisterAltezza = findViewById(R.id.txtAltezza);
        // The buttons are only needed to attach listeners, so they stay local rather than becoming
        // fields.
        Button btPassword = findViewById(R.id.btPassword);
        Button btBack = findViewById(R.id.btBack);
        Button btPrivacy = findViewById(R.id.btPrivacy);
        Button btAssociati = findViewById(R.id.btAssociati);

        // Submit handler. It reads the current form into the fields, then starts RegisterExecute
        // only if the required values are present and privacy has been accepted.
        btPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processare i dati del paziente
                name = txtRegisterName.getText().toString();
                surname = txtRegisterSurname.getText().toString();
                email = txtRegisterEmail.getText().toString();
                password = txtRegisterPassword.getText().toString();
                age = txtRegisterAge.getText().toString();
                // Example: with the switch on, sex becomes "M"; with it off, it becomes "F". The
                // same mapping is used when restoring from extras.
                sex = cbRegisterSex.isChecked()? "M" : "F";
                weight = txtRegisterPeso.getText().toString();
                height = txtRegisterAltezza.getText().toString();

                // controllare che nome, email, password e farmacia non siano vuoti e la privacy sia accettata
                if (!name.equals("") && !email.equals("") &&
                        !password.equals("") && !pharmacy.equals("") && chkPrivacy) {
                    // eseguire la chiamata al server
                    new RegisterExecute().execute();
                } else {
                    // The alert covers every failed check. For example, a filled form with privacy
                    // accepted still lands here when the activity was started without a "pharmacy"
                    // extra, because pharmacy is then empty.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("Clini5");
                    builder
                            .setMessage("Nome, email, senha, farmácia e privacidade são obrigatórios")
                            .setPositiveButton("OK",null);
                    builder.show();
                }
            }
        });

        // startActivity is called without finish(), so this activity stays in the back stack under
        // MainActivity.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // tornare all'activity main
            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(intent);
            }
        });

        // Shows the privacy policy in an alert. Only its Ok button changes state.
        btPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // visualizzare la privacy policy
                String privacy = "CONTEÚDO DO TEXTO DE PRIVACIDADE NA FASE DE REGISTO DA APP__ ACEITAÇÃO OBRIGATÓRIA\n\n" +
                        "Política de Privacidade\n" +
                        "Informações sobre o art. 13 do Regulamento (UE) 2016/679 relativo à proteção de dados pessoais (RGPD)\n" +
                        "A Empresa Exemplo desenvolveu uma aplicação para dispositivos móveis, que pode ser baixada gratuitamente na Apple Store e na Google Play Store, onde os usuários que se registarem podem, analisando o QRCode na ferramenta de auto-análise Clini5, visualizar os resultados dos seus testes realizados e os gráficos relativos aos valores dos mesmos.\n" +
                        "Os usuários também podem ser notificados por notificação após algum tempo decorrido desde o último teste realizado e ainda para comunicação das campanhas atuais.\n" +
                        "Empresa Exemplo não pode exibir este tipo de dados particulares, porque os dados do nome do usuário e os valores numéricos dos testes realizados são criptografados, estando visíveis apenas para os usuários da aplicação.\n" +
                        "\n" +
                        "Índice\n" +
                        "1. Identidade e detalhes de contato do controlador de dados e do DPO\n" +
                        "2. Finalidade e base jurídica do tratamento\n" +
                        "3. Destinatários dos dados pessoais\n" +
                        "4. Transferência de dados para países terceiros\n" +
                        "5. Período de retenção de dados\n" +
                        "6. Direitos do interessado\n" +
                        "7. Comunicação e fornecimento de dados\n" +
                        "8. Alterações na política de privacidade da Empresa Exemplo\n" +
                        "9. Perguntas e feedback\n" +
                        "10. Defesa em tribunal\n" +
                        "11. Mais informações que não são mencionadas neste documento.\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "1. Identidade e detalhes de contato do Controlador de Dados, Processador de Dados e DPO\n" +
                        "O Controlador de Dados é a Empresa Exemplo, com sede na Rua Exemplo nº 1, 00000 Cidade.\n" +
                        "O Processador de Dados e os responsáveis \u200b\u200bpelo processamento de dados pessoais de pessoas físicas foram indicados e podem ser consultados na empresa.\n" +
                        "O responsável pela proteção de dados não foi nomeado, uma vez que a empresa não se enquadra nos casos de nomeação obrigatória.\n" +
                        "\n" +
                        "2. Finalidade e base jurídica do tratamento\n" +
                        "Os dados pessoais do usuário não serão processados \u200b\u200bpela empresa Empresa Exemplo, pois todos os dados inseridos pelo usuário da aplicação são criptografados.\n" +
                        "\n" +
                        "3. Destinatários dos dados pessoais\n" +
                        "Dentro dos propósitos acima mencionados, os dados do usuário serão de propriedade exclusiva da Empresa Exemplo e não serão vendidos ou compartilhados com terceiros ou clientes da Empresa Exemplo.\n" +
                        "\n" +
                        "4. Transferência de dados para países terceiros\n" +
                        "O Controlador de Dados não faz parte de um grupo e não prevê a transferência de dados do usuário para outras empresas que tenham sua sede em terceiros países ou que não pertençam à União Europeia.\n" +
                        "\n" +
                        "5. Período de retenção de dados\n" +
                        "Os dados pessoais serão mantidos durante o período de tempo estritamente necessário para a prossecução dos fins específicos do processamento para os quais o utilizador tenha expressamente autorizado o seu consentimento durante o registo e até ao exercício dos direitos referidos nos artigos. 7, de 15 a 21, 76 e 77 do Regulamento da UE GDPR 679/2016, reportado no ponto 6.\n" +
                        "\n" +
                        "6. Direitos do interessado\n" +
                        "O usuário pode, a qualquer momento, exercer os direitos indicados abaixo.\n" +
                        "1. Acesso aos dados pessoais: obter a confirmação de que os dados que lhe dizem respeito estão a ser processados \u200b\u200be, neste caso, o acesso às seguintes informações: as finalidades, as categorias de dados, os destinatários, o período de preservação, o direito de apresentar uma queixa a uma autoridade supervisora, o direito de solicitar a retificação ou cancelamento ou limitação de processamento ou oposição ao próprio processamento e a existência de um processo automatizado de tomada de decisão;\n" +
                        "2. Pedido de retificação ou cancelamento (a ser esquecido) do mesmo ou limitação do processamento que lhe diz respeito; 'Limitação', a marcação dos dados armazenados com o objetivo de limitar o seu processamento no futuro;\n" +
                        "3. Oposição ao processamento: opor-se, por razões relacionadas com a sua situação particular, ao processamento de dados para a realização de uma tarefa de interesse público ou para a prossecução de um interesse legítimo do Controlador;\n" +
                        "4. Portabilidade de dados: no caso de processamento automatizado realizado com base no consentimento, para receber dados que lhe dizem respeito em um formato estruturado, em comum e legível; em particular, os dados serão fornecidos pelo Controlador de Dados.\n" +
                        "5. Revogação do consentimento para o processamento de dados\n" +
                        "6. Propor uma reivindicação nos termos do art. 77 RGDPR à autoridade de controlo competente, com base na sua residência habitual, local de afectação ou local de violação dos seus direitos; em Itália, o Garante para a proteção de dados pessoais é competente, que pode ser contactado através dos dados de contato mostrados no site www.garanteprivacy.it\n" +
                        "Os direitos acima mencionados podem ser exercidos enviando uma solicitação específica ao Controlador de Dados por meio dos canais de contato indicados no ponto. 1 desta informação.\n" +
                        "Os pedidos relativos ao exercício dos direitos do utilizador serão processados \u200b\u200bsem demora injustificada e, em qualquer caso, no prazo de 30 dias úteis a contar da candidatura; somente em casos de complexidade particular e no número de solicitações, este termo pode ser prorrogado por mais 60 dias.\n" +
                        "\n" +
                        "7. Comunicação e fornecimento de dados\n" +
                        "O fornecimento de dados pelo usuário é obrigatório, conforme necessário, para fornecer o serviço solicitado. Portanto, qualquer recusa do usuário em fornecer os dados implica a não prestação do serviço, na medida em que tais dados sejam necessários para tais fins.\n" +
                        "\n" +
                        "8. Alterações na política de privacidade da Empresa Exemplo\n" +
                        "A lei aplicável e as práticas da Empresa Exemplo mudam com o tempo. Se a Empresa Exemplo decidir atualizar sua política de privacidade, publicará as alterações na sua aplicação.\n" +
                        "Caso mude a forma como a Empresa Exemplo processa dados pessoais, esta fornecerá um aviso ou, quando exigido por lei, será necessário consentimento antes de implementar essas alterações. A Empresa Exemplo recomenda que você leia a sua política e se mantenha informado sobre isso. A política de privacidade foi alterada pela última vez em maio de 2018.\n" +
                        "\n" +
                        "9. Perguntas e feedback\n" +
                        "Empresa Exemplo congratula-se com perguntas, comentários e dúvidas sobre sua política de privacidade.\n" +
                        "Se deseja fornecer comentários ou se tiver dúvidas ou quiser exercer os seus direitos relativos a dados pessoais, entre em contato com o controlador de dados Empresa Exemplo com sede em Rua Exemplo n. 1, 00000 Cidade, mail: info@empresa.example\n" +
                        "As queixas de privacidade serão avaliadas para resolver o problema de maneira oportuna e eficaz. Você também tem o direito de registar uma reclamação com o fiador do seu país de residência. Em Itália, o Garante para a proteção de dados pessoais é competente, o que pode ser contatado através dos detalhes de contato no site www.garanteprivacy.it\n" +
                        "\n" +
                        "10. Defesa em tribunal\n" +
                        "Os dados coletados pelo usuário podem ser utilizados para a defesa do proprietário em juízo ou em etapas posteriores para o estabelecimento de abuso no uso ou serviços relacionados pelo usuário.\n" +
                        "O usuário declara que está ciente de que o proprietário pode revelar os dados coletados, descriptografando-os a pedido das autoridades públicas.\n" +
                        "\n" +
                        "11. Mais informações que não são mencionadas neste documento.\n" +
                        "A qualquer momento, o usuário pode solicitar mais informações sobre o processamento de dados pessoais para o controlador de dados usando os contatos neste site.";
                // Dialog buttons run on the UI thread, so chkPrivacy is written where the submit
                // handler later reads it.
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("Privacy");
                builder
                        .setMessage(privacy)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting sets the flag to true. Nothing in this class sets it
                                // back to false, and pressing Cancel leaves an earlier acceptance
                                // in place.
                                chkPrivacy = true;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // fare niente
                            }
                        });
                builder.show();
            }
        });

        // Gathers the same values as the submit handler and passes them, with the privacy flag, to
        // AssociateActivity without checking them. The bundle does not contain pharmacy, which the
        // refill code below reads from a "pharmacy" extra.
        btAssociati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pulsante per chiamare l'activity "associati"
                // processare i dati del paziente
                name = txtRegisterName.getText().toString();
                surname = txtRegisterSurname.getText().toString();
                email = txtRegisterEmail.getText().toString();
                password = txtRegisterPassword.getText().toString();
                age = txtRegisterAge.getText().toString();
                sex = cbRegisterSex.isChecked()? "M" : "F";
                weight = txtRegisterPeso.getText().toString();
                height = txtRegisterAltezza.getText().toString();

                Intent intent = new Intent(RegisterActivity.this, AssociateActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("name",name);
                bundle.putString("surname",surname);
                bundle.putString("email",email);
                bundle.putString("password",password);
                bundle.putString("age",age);
                bundle.putString("sex",sex);
                bundle.putString("weight",weight);
                bundle.putString("height",height);
                // Carries the acceptance forward so it can come back through the "privacy" extra
                // read below, and the user need not accept again.
                bundle.putBoolean("privacy", chkPrivacy);

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // getExtras() returns null when the activity was started with no extras, for example from
        // btBack in another screen. In that case the form keeps its layout defaults and pharmacy
        // stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // riempimento dell'activity
            txtRegisterName.setText((String) extras.get("name"));
            txtRegisterSurname.setText((String) extras.get("surname"));
            txtRegisterEmail.setText((String) extras.get("email"));
            txtRegisterPassword.setText((String) extras.get("password"));
            txtRegisterAge.setText((String) extras.get("age"));
            txtRegisterPeso.setText((String) extras.get("weight"));
            txtRegisterAltezza.setText((String) extras.get("height"));
            // This line expects a "sex" entry in any extras bundle: get returns null for a missing
            // key, and calling equals on it would throw. "M" checks the switch; any other value
            // leaves it unchecked.
            cbRegisterSex.setChecked(extras.get("sex").equals("M"));
            txtFarmacia.setText((String) extras.get("pharmacy"));
            // This is the only place pharmacy gets a value other than its empty initializer.
            pharmacy = (String) extras.get("pharmacy");
            // getBoolean gives false when the key is absent, so extras without "privacy" leave the
            // flag false.
            chkPrivacy = extras.getBoolean("privacy");
        }
    }

    /**
     * super is not called, so the back key does nothing. btBack is the in-screen way to return to
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
        // disabilitare la pressione del tasto Indietro
    }

    /**
     * Posts the registration as JSON and reports the outcome through msg rather than through its
     * String result, which is always null.
     */
    class RegisterExecute extends AsyncTask<String, String, String> {
        /**
         * Runs on the UI thread before doInBackground. With setCancelable(false), the dialog
         * blocks the form until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RegisterActivity.this);
            pDialog.setMessage("Registo em execução...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Steps in order: open a POST connection, write the JSON body, log a copy without the
         * password, read the whole response, then branch on its "status" value. Any failure along
         * the way ends with msg set.
         */
        protected String doInBackground(String... args) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(REGISTER_URL);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Accept-Charset", "UTF-8");
                // setDoOutput(true) is needed before getOutputStream can be used to send the
                // request body.
                con.setDoOutput(true);
                con.setDoInput(true);
                con.connect();

                // costruire l'oggetto JSON
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("id", "-1");
                jsonParam.put("name", name);
                jsonParam.put("surname", surname);
                jsonParam.put("email", email);
                jsonParam.put("password", password);
                jsonParam.put("age", age);
                jsonParam.put("sex", sex);
                jsonParam.put("weight", weight);
                jsonParam.put("height", height);
                jsonParam.put("pharmacy", pharmacy);
                jsonParam.put("smoker", false);
                jsonParam.put("phone_type", "");
                jsonParam.put("phone_token","");

                // The body is written as UTF-8 to match the Content-Type and Accept-Charset
                // headers. flush pushes the bytes out before the response is requested.
                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                out.write(jsonParam.toString());
                out.flush();

                // registrare la richiesta senza la password
                JSONObject jsonLog = new JSONObject(jsonParam.toString());
                jsonLog.remove("password");
                Log.i("Clini5",jsonLog.toString());

                // getInputStream waits for the server's reply. For an error HTTP status it throws
                // an IOException, which is caught by the outer catch below.
                BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks and the lines are joined with nothing between them.
                // For JSON this is harmless, because a raw line break can only appear as
                // whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // The response must be a JSON object. If parsing fails, control goes to the outer
                // catch, which logs the error and keeps a message to show.
                JSONObject jsonResponse = new JSONObject(sb.toString());

                // getString throws if "status", "data" or "msg" is missing. That case is caught
                // here and keeps a message to show.
                try {
                    // Exact, case-sensitive comparison: only the string "OK" counts as success.
                    // Any other status, such as "ok", takes the else branch.
                    if (jsonResponse.getString("status").equals("OK")) {
                        // mettere i dati nelle preferenze
                        SharedPreferences myPrefs = getSharedPreferences("TELLAVAN", MODE_PRIVATE);
                        SharedPreferences.Editor myEditor = myPrefs.edit();

                        // getString returns the "data" value as text even when the server sent an
                        // object or a number, and that text is stored under the key "data".
                        myEditor.putString("data",jsonResponse.getString("data"));
                        // commit writes synchronously, which is acceptable on this worker thread,
                        // and the value is saved before InfoActivity starts. On this path msg
                        // stays empty, so onPostExecute only closes the dialog.
                        myEditor.commit();

                        // andare all'activity info
                        Intent intent = new Intent(RegisterActivity.this, InfoActivity.class);
                        startActivity(intent);
                    } else {
                        pDialog.dismiss();
                        // The server's own "msg" text becomes the alert shown by onPostExecute.
                        msg = jsonResponse.getString("msg");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // This covers a reply that is valid JSON but lacks "status", "data" or "msg".
                    // The user sees the same generic text as for a network failure.
                    msg = "Erro de comunicação com o servidor";
                }


            } catch (Exception e) {
                // This catches network errors, error HTTP statuses, and a reply that is not a JSON
                // object.
                Log.e("Clini5",e.getMessage());
                msg = "Erro de comunicação com o servidor";
            } finally {
                // The connection is released on every path, including after a successful redirect
                // to InfoActivity.
                con.disconnect();
            }
            // The return value is not used. onPostExecute decides what to show from msg alone.
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and closes the progress dialog. An alert
         * appears when the server gave a non-OK status with a message, or the request failed.
         */
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // Example: after a reply with status "ERR" and msg "Email already used", that text is
            // shown in an alert. After an OK reply, msg is still empty, so no alert appears.
            if (!msg.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("Clini5");
                builder
                        .setMessage(msg)
                        .setPositiveButton("OK",null);
                builder.show();
                // Emptying msg stops a later successful submission in this same activity from
                // showing this old message again.
                msg = "";
            }
        }
    }
}
