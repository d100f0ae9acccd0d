/*
 * Stand-in for the radio's site, which can't be reached here: not the real site. A small HTTP
 * server with the three paths that Vitrine calls, answering from a JSON data file that holds the
 * station's state and is read again on each request.
 * Start: SiteRadio PORTA ARQUIVO (see the README).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SiteRadio {

  private interface Resposta { JSONObject dar(HttpExchange t) throws Exception; }

  private final HttpServer http;
  private final Path dados;
  /** Pedidos aceitos, na ordem em que chegaram. */
  public final List<JSONObject> pedidos = new ArrayList<>();

  public SiteRadio(int porta, Path dados) throws IOException {
    this.dados = dados;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
    rota("/vitrine", t -> {
      JSONObject e = estado();
      return e.optJSONObject("noAr") == null ? new JSONObject().put("vazio", true) : e;
    });
    rota("/agora", t -> {
      JSONObject e = estado(), f = e.optJSONObject("noAr");
      JSONObject a = new JSONObject().put("ok", true).put("offline", f == null)
          .put("song", f == null ? "" : f.optString("artista") + " - " + f.optString("titulo"));
      return e.has("ouvintes") ? a.put("listeners", e.get("ouvintes")) : a;
    });
    rota("/pedido", t -> {
      JSONObject p = new JSONObject(new String(t.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8));
      boolean semNome = p.optString("nome").trim().isEmpty();
      boolean semMusica = p.optString("musica").trim().isEmpty();
      if (semNome || semMusica) {
        return new JSONObject().put("erro", "Faltou " + (semNome && semMusica ? "o nome e a música"
            : semNome ? "o nome" : "a música") + " do pedido.");
      }
      synchronized (pedidos) { pedidos.add(p); }
      System.out.println("Pedido: " + p);
      return new JSONObject().put("ok", true);
    });
    http.start();
  }

  private JSONObject estado() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(dados), StandardCharsets.UTF_8));
  }

  /** Uma resposta com "erro" sai com 400; uma falha daqui, com 500. */
  private void rota(String caminho, Resposta r) {
    http.createContext(caminho, t -> {
      int cod;
      String corpo;
      try {
        JSONObject j = r.dar(t);
        cod = j.has("erro") ? 400 : 200;
        corpo = j.toString();
      } catch (Exception e) {
        cod = 500;
        corpo = new JSONObject().toString();
      }
      byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
      t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      t.sendResponseHeaders(cod, b.length);
      try (OutputStream os = t.getResponseBody()) { os.write(b); }
    });
  }

  public int porta() { return http.getAddress().getPort(); }

  public void parar() { http.stop(0); }

  public static void main(String[] a) throws IOException {
    SiteRadio s = new SiteRadio(Integer.parseInt(a[0]), Paths.get(a[1]));
    System.out.println("Site da rádio (substituto) em http://127.0.0.1:" + s.porta());
  }
}
