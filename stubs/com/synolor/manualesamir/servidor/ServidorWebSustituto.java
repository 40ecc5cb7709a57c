/*
 * SUSTITUTO (stand-in) del servicio web de Manuales AMIR, que aquí no se puede tener.
 * Un pequeño servidor HTTP en 127.0.0.1, en el puerto del ajuste manualesamir.webservice.url, que responde
 * con los datos de stubs/servidor_web.json: servicios login, resetpwd, search y handbookQuestion (POST, con los
 * parámetros en la query string) y los ficheros que nombran sus respuestas (logotipo, miniaturas y PDFs).
 */
package com.synolor.manualesamir.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServidorWebSustituto {

    private static HttpServer servidor;

    private final JSONObject datos;
    private final String urlFicheros;

    private ServidorWebSustituto(JSONObject datos, String urlFicheros) {
        this.datos = datos;
        this.urlFicheros = urlFicheros;
    }

    /** Arranca el servidor en el puerto del ajuste (una vez; si el puerto ya está servido, no hace nada). */
    public static synchronized void arrancar() throws Exception {
        if (servidor != null) return;
        URI url = URI.create(System.getProperty("manualesamir.webservice.url"));
        String base = url.getScheme() + "://" + url.getHost() + ":" + url.getPort();
        JSONObject datos = new JSONObject(new String(Files.readAllBytes(new File("stubs/servidor_web.json").toPath()), StandardCharsets.UTF_8));
        ServidorWebSustituto sustituto = new ServidorWebSustituto(datos, base + "/files/");
        try {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        } catch (BindException e) {
            return; // ya lo sirve otro cargador de clases de este mismo proceso
        }
        servidor.createContext(url.getPath(), sustituto::servicio);
        servidor.createContext("/files/", sustituto::fichero);
        servidor.start();
    }

    private void servicio(HttpExchange http) throws IOException {
        Map<String, String> p = parametros(http.getRequestURI().getRawQuery());
        JSONObject respuesta;
        try {
            respuesta = new JSONObject().put("time", System.currentTimeMillis());
            String servicio = String.valueOf(p.get("servicio"));
            if (servicio.equals("login")) login(p, respuesta);
            else if (servicio.equals("resetpwd")) respuesta.put("exito", usuario(p.get("user")) != null);
            else if (servicio.equals("search")) buscar(p, respuesta);
            else if (servicio.equals("handbookQuestion")) pregunta(p, respuesta);
            else respuesta.put("exito", false).put("msg", "Servicio desconocido");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        responder(http, "application/json", respuesta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void login(Map<String, String> p, JSONObject respuesta) throws JSONException, IOException {
        JSONObject usuario = usuario(p.get("user"));
        if (usuario == null || !usuario.getString("password").equals(p.get("pwd"))) {
            respuesta.put("exito", false).put("msg", "Usuario o contraseña incorrectos");
            return;
        }
        JSONObject user = new JSONObject();
        for (String campo : new String[]{"idUser", "nombre", "apellidos", "email", "gruposManuales"})
            user.put(campo, usuario.get(campo));
        user.put("logotipo", urlFicheros + "logo.png");
        JSONArray manuales = new JSONArray();
        for (JSONObject v : versiones(usuario.getJSONArray("gruposManuales").join(","))) {
            JSONObject manual = new JSONObject();
            for (String campo : new String[]{"version_id", "manual_id", "manual_nombre", "version_nombre", "manual_biblioteca", "manual_falta", "last_modified"})
                manual.put(campo, v.get(campo));
            manual.put("manual_miniatura", urlFicheros + "thumb_" + v.getLong("version_id") + ".png");
            manual.put("version_url", urlFicheros + "pdf_" + v.getLong("version_id") + ".pdf");
            manual.put("version_size", pdf(v).length);
            manuales.put(manual);
        }
        respuesta.put("exito", true).put("result", new JSONObject().put("user", user).put("manuales", manuales));
    }

    private void buscar(Map<String, String> p, JSONObject respuesta) throws JSONException {
        String q = String.valueOf(p.get("q")).toLowerCase();
        JSONArray resultados = new JSONArray();
        for (JSONObject v : versiones(String.valueOf(p.get("grupo_manuales")))) {
            JSONArray paginas = v.getJSONArray("paginas");
            for (int i = 0; i < paginas.length(); i++) {
                String texto = paginas.getString(i);
                int pos = texto.toLowerCase().indexOf(q);
                if (pos < 0) continue;
                String extracto = texto.substring(Math.max(0, pos - 30), Math.min(texto.length(), pos + q.length() + 30));
                resultados.put(new JSONObject().put("id_version", v.getLong("version_id")).put("id_manual", v.getLong("manual_id"))
                        .put("titulo_manual", v.getString("manual_nombre")).put("pagina", i + 1).put("excerpt", extracto));
            }
        }
        respuesta.put("exito", true).put("result", new JSONObject().put("versiones", resultados));
    }

    private void pregunta(Map<String, String> p, JSONObject respuesta) throws JSONException {
        JSONArray preguntas = datos.getJSONArray("preguntas");
        for (int i = 0; i < preguntas.length(); i++) {
            JSONObject q = preguntas.getJSONObject(i);
            if (q.getString("flavour").equals(p.get("flavourCode")) && q.getString("year").equals(p.get("year"))
                    && q.getString("number").equals(p.get("question"))) {
                JSONObject hq = new JSONObject(q.toString()).put("images", new JSONArray()).put("tags", new JSONArray());
                hq.remove("flavour");
                respuesta.put("exito", true).put("result", new JSONObject().put("handbookQuestion", hq));
                return;
            }
        }
        respuesta.put("exito", false).put("msg", "Pregunta no encontrada");
    }

    private void fichero(HttpExchange http) throws IOException {
        String nombre = http.getRequestURI().getPath().substring("/files/".length());
        try {
            if (nombre.equals("logo.png")) {
                responder(http, "image/png", png(new Color(0, 90, 160)));
                return;
            }
            for (JSONObject v : versiones(null)) {
                long id = v.getLong("version_id");
                if (nombre.equals("thumb_" + id + ".png")) {
                    responder(http, "image/png", png(new Color((int) (id * 37 % 256), 120, 80)));
                    return;
                }
                if (nombre.equals("pdf_" + id + ".pdf")) {
                    responder(http, "application/pdf", pdf(v));
                    return;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.sendResponseHeaders(404, -1);
        http.close();
    }

    private JSONObject usuario(String user) throws JSONException {
        JSONArray usuarios = datos.getJSONArray("usuarios");
        for (int i = 0; i < usuarios.length(); i++)
            if (usuarios.getJSONObject(i).getString("user").equals(user)) return usuarios.getJSONObject(i);
        return null;
    }

    /** Las versiones de los grupos dados en CSV (todas, si es null). */
    private List<JSONObject> versiones(String gruposCsv) throws JSONException {
        List<String> grupos = gruposCsv == null ? null : Arrays.asList(gruposCsv.split(","));
        List<JSONObject> lista = new ArrayList<>();
        JSONArray versiones = datos.getJSONArray("versiones");
        for (int i = 0; i < versiones.length(); i++)
            if (grupos == null || grupos.contains(versiones.getJSONObject(i).getString("grupo")))
                lista.add(versiones.getJSONObject(i));
        return lista;
    }

    /** Un PDF mínimo con una página por cada texto de la versión. */
    private static byte[] pdf(JSONObject version) throws JSONException {
        JSONArray paginas = version.getJSONArray("paginas");
        int n = paginas.length();
        List<String> objetos = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objetos.add("<< /Type /Catalog /Pages 2 0 R >>");
        objetos.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objetos.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            String texto = paginas.getString(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            String contenido = "BT /F1 11 Tf 40 800 Td (" + texto + ") Tj ET";
            objetos.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objetos.add("<< /Length " + contenido.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + contenido + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objetos.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objetos.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objetos.get(i)).append("\nendobj\n");
        }
        int inicioXref = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objetos.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(inicioXref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage imagen = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++) imagen.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", salida);
        return salida.toByteArray();
    }

    private static Map<String, String> parametros(String query) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String par : query.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
        }
        return p;
    }

    private static void responder(HttpExchange http, String tipo, byte[] cuerpo) throws IOException {
        http.getResponseHeaders().set("Content-Type", tipo);
        http.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = http.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
