/*
 * Stand-in for the collection app's HTTP API, which can't be had here: login_api.php, restore_api.php,
 * upload_api.php and collection_report.php, served on 127.0.0.1. The app's URLs stay as written; the JVM's
 * http.proxyHost and http.proxyPort point them here, and each request is routed by its path. Users, each
 * agent's customers and the account master come from data.json beside this file; uploaded receipts are kept
 * in memory and the reports are PDF files made from them.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    private final JsonObject data;
    private final JsonArray receipts = new JsonArray();
    private final HttpServer server;

    public ApiServer() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/api/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The receipts uploaded so far, each header with its agent and its detail rows. */
    public JsonArray receipts() {
        return receipts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/collection_report.php")) {
                report(exchange, query(exchange.getRequestURI().getRawQuery()));
                return;
            }
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject answer;
            if (path.endsWith("/login_api.php")) answer = login(body);
            else if (path.endsWith("/restore_api.php")) answer = restore(body);
            else if (path.endsWith("/upload_api.php")) answer = upload(body);
            else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject login(JsonObject body) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("user_id").getAsString().equals(body.get("user_id").getAsString())
                    && user.get("password").getAsString().equals(body.get("password").getAsString())) {
                JsonObject row = new JsonObject();
                row.add("code", user.get("code"));
                row.add("name", user.get("name"));
                JsonArray rows = new JsonArray();
                rows.add(row);
                JsonObject answer = result("1", "Welcome " + user.get("name").getAsString());
                answer.add("data", rows);
                return answer;
            }
        }
        return result("0", "Invalid user id or password");
    }

    private JsonObject restore(JsonObject body) {
        JsonArray customers = data.getAsJsonObject("customers").getAsJsonArray(body.get("user_id").getAsString());
        if (customers == null) return result("0", "Unknown agent");
        JsonObject answer = result("1", customers.size() + " customer accounts downloaded");
        answer.add("customer", customers);
        answer.add("account_master", data.get("account_master"));
        return answer;
    }

    private JsonObject upload(JsonObject body) {
        JsonArray headers = body.getAsJsonArray("receipt_header");
        JsonArray details = body.getAsJsonArray("receipt_detail");
        if (headers == null || headers.size() == 0) return result("0", "No receipts to upload");
        for (JsonElement h : headers) {
            JsonObject receipt = h.getAsJsonObject().deepCopy();
            receipt.add("agent", body.get("user_id"));
            JsonArray rows = new JsonArray();
            for (JsonElement d : details) {
                if (d.getAsJsonObject().get("rv_number").getAsInt() == receipt.get("rv_number").getAsInt()) rows.add(d);
            }
            receipt.add("details", rows);
            receipts.add(receipt);
        }
        return result("1", headers.size() + " receipts uploaded");
    }

    private void report(HttpExchange exchange, Map<String, String> q) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, pdf);
        doc.open();
        long total = 0;
        if (q.containsKey("customer") && q.containsKey("account")) {
            JsonObject account = account(q.get("account"));
            if (account == null || !account.get("customer_code").getAsString().equals(q.get("customer"))) {
                send(exchange, 404, "text/plain", "Unknown account".getBytes(StandardCharsets.UTF_8));
                return;
            }
            doc.add(new Paragraph("Account Statement"));
            doc.add(new Paragraph(account.get("customer_name").getAsString() + " (" + q.get("customer") + ")"));
            doc.add(new Paragraph("Account " + q.get("account") + ", file " + account.get("file_no").getAsString()
                    + ", balance " + account.get("balance").getAsString()));
            for (JsonElement r : receipts) {
                for (JsonElement d : r.getAsJsonObject().getAsJsonArray("details")) {
                    if (!d.getAsJsonObject().get("acc_no").getAsString().equals(q.get("account"))) continue;
                    int amount = d.getAsJsonObject().get("amt_received").getAsInt();
                    doc.add(new Paragraph(line(r.getAsJsonObject(), amount)));
                    total += amount;
                }
            }
        } else if (q.containsKey("agent") && q.containsKey("from") && q.containsKey("to")) {
            doc.add(new Paragraph("Collection Report " + q.get("from") + " to " + q.get("to")));
            doc.add(new Paragraph("Agent " + q.get("agent")));
            for (JsonElement e : receipts) {
                JsonObject r = e.getAsJsonObject();
                String date = r.get("date").getAsString();
                if (!r.get("agent").getAsString().equals(q.get("agent"))
                        || date.compareTo(q.get("from")) < 0 || date.compareTo(q.get("to")) > 0) continue;
                JsonArray details = r.getAsJsonArray("details");
                JsonObject account = details.size() == 0 ? null
                        : account(details.get(0).getAsJsonObject().get("acc_no").getAsString());
                int amount = r.get("total_received").getAsInt();
                doc.add(new Paragraph(line(r, amount) + (account == null ? ""
                        : "  " + account.get("customer_name").getAsString())));
                total += amount;
            }
        } else {
            send(exchange, 400, "text/plain", "Missing parameters".getBytes(StandardCharsets.UTF_8));
            return;
        }
        doc.add(new Paragraph("Total " + total));
        doc.close();
        send(exchange, 200, "application/pdf", pdf.toByteArray());
    }

    private static String line(JsonObject receipt, int amount) {
        String mode = receipt.get("payment_mode").getAsString();
        return receipt.get("date").getAsString() + "  No. " + receipt.get("rv_number").getAsString()
                + "  " + (mode.equals("w") ? "PayTM" : mode.equals("c") ? "Cash" : mode) + "  " + amount;
    }

    private JsonObject account(String accNo) {
        for (Map.Entry<String, JsonElement> agent : data.getAsJsonObject("customers").entrySet()) {
            for (JsonElement c : agent.getValue().getAsJsonArray()) {
                if (c.getAsJsonObject().get("acc_no").getAsString().equals(accNo)) return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject result(String result, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
