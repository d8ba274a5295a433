/*
 * STAND-IN for the lab's server, which can't be had here: not the real server. It answers the
 * paths of the URLs in the app on 127.0.0.1 with an in-memory store. Pharmacies, exam titles, the
 * wiki and the promotions come from stubs/lab-data.json; patients, exams and calendar entries are
 * made from the app's own posts. start() also routes the app's *.example hosts here, as a setting
 * of the run: the app's URL constants stay as they are, and no other host can be reached.
 */
package labserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabServer {
    private static int port;

    private final JSONObject data;
    private final Map<String, JSONObject> patients = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> exams = new HashMap<>();
    private final Map<String, List<JSONObject>> calendar = new HashMap<>();

    LabServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the server once for this JVM and returns its port. */
    public static synchronized int start() throws IOException, JSONException {
        if (port != 0) {
            return port;
        }
        String json = new String(Files.readAllBytes(Paths.get("stubs", "lab-data.json")), StandardCharsets.UTF_8);
        LabServer lab = new LabServer(new JSONObject(json));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", lab::handle);
        server.start();
        port = server.getAddress().getPort();

        // Made before the factory is set, so it keeps the JDK's own http handler.
        final URL local = new URL("http://127.0.0.1:" + port + "/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith(".example")) {
                    throw new IOException("no route to " + url.getHost() + " in this run");
                }
                return new URL(local, url.getFile()).openConnection();
            }
        });
        return port;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String text = body.toString(StandardCharsets.UTF_8.name()).trim();
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(text.isEmpty() ? "{}" : text));
            if (answer == null) {
                status = 404;
                answer = "{}";
            }
        } catch (JSONException e) {
            status = 400;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(String path, JSONObject in) throws JSONException {
        String patientId = in.optString("patient_id");
        JSONObject patient = patients.get(patientId);
        switch (path) {
            case "/mobile_patient":
                return register(in);
            case "/mobile_patient_update":
                patient = patients.get(in.optString("id"));
                if (patient == null) {
                    return ko("Paciente não encontrado");
                }
                for (String field : new String[] {"name", "surname", "age", "sex", "weight", "height"}) {
                    patient.put(field, in.optString(field));
                }
                return new JSONObject().put("status", "OK").put("patient", patient).toString();
            case "/mobile_exams":
                return new JSONArray(listOf(exams, patientId)).toString();
            case "/mobile_exams_total":
                return totals(listOf(exams, patientId)).toString();
            case "/mobile_save_exam":
                return saveExams(patient, in);
            case "/mobile_promotions":
                return data.getJSONArray("promotions").toString();
            case "/mobile_wikies":
                return data.getJSONArray("wiki").toString();
            case "/mobile_calendar":
                return new JSONArray(listOf(calendar, patientId)).toString();
            case "/mobile_calendar_save":
                if (patient == null) {
                    return ko("Paciente não encontrado");
                }
                JSONObject entry = new JSONObject()
                        .put("test", new JSONObject().put("title", in.getString("title")))
                        .put("pharmacy", new JSONObject().put("name", patient.getJSONObject("pharmacy").getString("name")))
                        .put("from_date", in.getString("from_date"));
                listOf(calendar, patientId).add(entry);
                return new JSONObject().put("status", "OK").toString();
            default:
                return null;
        }
    }

    private String register(JSONObject in) throws JSONException {
        String email = in.optString("email");
        for (JSONObject other : patients.values()) {
            if (other.getString("email").equalsIgnoreCase(email)) {
                return ko("Email já registrado");
            }
        }
        JSONObject pharmacy = pharmacy(in.optString("pharmacy"));
        if (pharmacy == null) {
            return ko("Farmácia não encontrada");
        }
        String id = String.valueOf(patients.size() + 1);
        JSONObject patient = new JSONObject().put("id", id).put("pharmacy", pharmacy);
        for (String field : new String[] {"name", "surname", "email", "age", "sex", "weight", "height"}) {
            patient.put(field, in.optString(field));
        }
        patients.put(id, patient);
        return new JSONObject().put("status", "OK").put("data", patient).toString();
    }

    /** Stores the scanned exams as the exams path gives them back, and moves the patient to that pharmacy. */
    private String saveExams(JSONObject patient, JSONObject in) throws JSONException {
        if (patient == null) {
            return ko("Paciente não encontrado");
        }
        JSONObject pharmacy = pharmacy(in.optString("pharmacy"));
        if (pharmacy == null) {
            return ko("Farmácia não encontrada");
        }
        JSONArray sent = new JSONArray(in.getString("exams"));
        List<JSONObject> stored = listOf(exams, patient.getString("id"));
        for (int i = 0; i < sent.length(); i++) {
            JSONObject exam = sent.getJSONObject(i);
            String code = exam.getString("test");
            stored.add(new JSONObject()
                    .put("date", exam.optString("date"))
                    .put("value", exam.optString("value"))
                    .put("unit", exam.optString("unit"))
                    .put("test", new JSONObject().put("code", code)
                            .put("title", data.getJSONObject("tests").optString(code, code)).toString())
                    .put("out_of_range", exam.optBoolean("out_of_range") ? 1 : 0)
                    .put("primary", exam.optBoolean("primary") ? 1 : 0)
                    .put("range", exam.optString("range"))
                    .put("key", exam.optString("key")));
        }
        patient.put("pharmacy", pharmacy);
        return new JSONObject().put("status", "OK").put("patient", patient).toString();
    }

    /** How many exams the patient has of each code, in the order the codes first came. */
    private JSONArray totals(List<JSONObject> rows) throws JSONException {
        Map<String, JSONObject> byCode = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            JSONObject test = new JSONObject(row.getString("test"));
            JSONObject total = byCode.get(test.getString("code"));
            if (total == null) {
                total = new JSONObject().put("title", test.getString("title"))
                        .put("code", test.getString("code")).put("total", 0);
                byCode.put(test.getString("code"), total);
            }
            total.put("total", total.getInt("total") + 1);
        }
        return new JSONArray(byCode.values());
    }

    private JSONObject pharmacy(String code) throws JSONException {
        JSONArray pharmacies = data.getJSONArray("pharmacies");
        for (int i = 0; i < pharmacies.length(); i++) {
            if (pharmacies.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                return new JSONObject(pharmacies.getJSONObject(i).toString());
            }
        }
        return null;
    }

    private static List<JSONObject> listOf(Map<String, List<JSONObject>> store, String patientId) {
        return store.computeIfAbsent(patientId, id -> new ArrayList<>());
    }

    private static String ko(String msg) throws JSONException {
        return new JSONObject().put("status", "KO").put("msg", msg).toString();
    }
}
