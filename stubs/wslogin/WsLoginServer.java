/*
 * Stand-in for the login web service (stubs/, see README): the ping page (tester.html answers "10")
 * and ws/wsLoginv14.php, which checks the posted code and device against the vendor accounts of a
 * small data file (stubs/wslogin/cuentas.csv) and answers the JSON that Login.Sincronizar reads.
 * The app reaches it through the JVM settings http.proxyHost/http.proxyPort, so every request for
 * the code's fixed address arrives here instead.
 */
package wslogin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WsLoginServer {

    private static final String[] OTROS_INSERTS = {"insertclientes", "insertventas", "insertproductos",
            "insertgastos", "insertingresos", "insertcuotas", "insertcontabilidad", "insertws",
            "insertclaves", "insertdocumentos"};

    private final Path cuentas;
    private final String version;

    private WsLoginServer(Path cuentas, String version) {
        this.cuentas = cuentas;
        this.version = version;
    }

    /** Usage: WsLoginServer [port [cuentas.csv [version]]]; defaults 18080, stubs/wslogin/cuentas.csv, 62. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/wslogin/cuentas.csv");
        start(port, file, args.length > 2 ? args[2] : "62");
        System.out.println("wslogin listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Path cuentas, String version) throws IOException {
        WsLoginServer ws = new WsLoginServer(cuentas, version);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ws::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int code = 200;
        if (path.endsWith("/tester.html")) {
            body = "10";
        } else if (path.endsWith("/ws/wsLoginv14.php") && "POST".equals(exchange.getRequestMethod())) {
            body = login(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else {
            code = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The account line of the code: codigo, vendedor, dispositivo, vence, estado, max, aplicar. */
    private String[] cuenta(String codigo) throws IOException {
        List<String> lines = Files.readAllLines(cuentas, StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] f = line.split(",", -1);
            if (!line.startsWith("#") && f.length == 7 && f[0].trim().equals(codigo)) {
                return f;
            }
        }
        return null;
    }

    private String login(Map<String, String> params) throws IOException {
        String codigo = params.getOrDefault("password", "").trim();
        String[] c = cuenta(codigo);
        Map<String, String> r = new LinkedHashMap<>();
        r.put("idusuario", c == null ? "0" : c[1]);
        r.put("mensajeadmin", "");
        r.put("aplicar", c == null ? "" : c[6]);
        r.put("version", version);
        r.put("dbkey", "SECRET_PLACEHOLDER");
        r.put("max", c == null ? "" : c[5]);
        r.put("insertusuarios", "");
        r.put("insertsaldos", "");
        for (String insert : OTROS_INSERTS) {
            r.put(insert, "");
        }
        String mensaje;
        if (c == null) {
            mensaje = "error_pwd";
        } else if (!c[2].isEmpty() && !c[2].equals(params.get("imei"))) {
            mensaje = "error_movil";
        } else if (!LocalDate.now().isBefore(LocalDate.parse(c[3]))) {
            mensaje = "error_fecven";
        } else if (c[4].equals("I")) {
            mensaje = "error_inactivo";
        } else {
            mensaje = "access";
            r.put("insertusuarios", "insert into gen_usuario (usua_idusua, usua_idvend, usua_clave, usua_imei,"
                    + " usua_fecven, usua_estado, usua_max, usua_aplicar) values (" + c[1] + ", " + c[1] + ", "
                    + sql(codigo) + ", " + sql(params.getOrDefault("imei", "")) + ", " + sql(c[3]) + ", "
                    + sql(c[4]) + ", " + sql(c[5]) + ", " + sql(c[6]) + ")");
            r.put("insertsaldos", "insert into gen_saldos (sald_idsald, sald_idvend, sald_fecha) values ("
                    + c[1] + ", " + c[1] + ", " + sql(LocalDate.now().toString()) + ")");
        }
        r.put("Mensaje", mensaje);
        StringBuilder json = new StringBuilder("{\"status\":\"200\",\"Registros\":[{");
        String sep = "";
        for (Map.Entry<String, String> e : r.entrySet()) {
            json.append(sep).append(json(e.getKey())).append(':').append(json(e.getValue()));
            sep = ",";
        }
        return json.append("}]}").toString();
    }

    private static String sql(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
