package br.com.talretra.radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dados da vitrine lidos do site: faixa no ar, próximas faixas, grade de programas, mais
 * tocadas e ouvintes. Também envia pedidos. Falha de rede resulta em vitrine nula.
 */
public final class Vitrine {

  private Vitrine() {}

  /** Endereço do site; a propriedade radio.site o troca (pelo substituto em stubs/). */
  public static final String SITE = System.getProperty("radio.site", "https://radio.example");

  /** O que está tocando (null se não veio). */
  public Faixa noAr;
  /** Próximas faixas. */
  public final List<Faixa> aSeguir = new ArrayList<>();
  /** Blocos da programação. */
  public final List<Grade.Bloco> grade = new ArrayList<>();
  public final List<Mais> semana = new ArrayList<>();
  public final List<Mais> hoje = new ArrayList<>();
  /** Nome do programa no ar agora; null se não veio na resposta. */
  public String programaAgora = null;
  /** Ouvintes agora (campo "ouvintes"): -1 = desconhecido. */
  public int ouvintes = -1;

  public static final class Faixa {
    public String titulo = "", artista = "";
    public String foto = null;
    /** cotidiana | quente | vez | null. */
    public String nivel = null;
    public long inicio = 0;      // ms epoch
    public long duracaoMs = 0;   // 0 = desconhecida
  }

  public static final class Agora {
    public boolean ok = false;   // campo "ok" da resposta
    public boolean fora = false; // campo "offline" da resposta
    public String linha = "";    // "song" ou "title", cru
    public int ouvintes = -1;
  }

  public static final class Mais {
    public String titulo = "", artista = "";
    public int vezes = 0;
  }

  /** Vitrine inteira de uma leitura de /vitrine. null = falhou ou veio vazia. */
  public static Vitrine ler() {
    String raw = baixar(SITE + "/vitrine");
    if (raw == null) return null;
    try {
      JSONObject j = new JSONObject(raw);
      // A response flagged "vazio" is treated the same as a failure.
      if (j.optBoolean("vazio", false)) return null;
      Vitrine v = new Vitrine();
      v.noAr = faixa(j.optJSONObject("noAr"));
      JSONArray af = j.optJSONArray("aSeguir");
      for (int i = 0; af != null && i < af.length(); i++) {
        Faixa f = faixa(af.optJSONObject(i));
        if (f != null) v.aSeguir.add(f);
      }
      // blocos inválidos (nome vazio, horas fora de 0–23 ou fim antes do início) são ignorados
      JSONArray pg = j.optJSONArray("programacao");
      for (int i = 0; pg != null && i < pg.length(); i++) {
        JSONObject b = pg.optJSONObject(i);
        if (b == null) continue;
        String nome = b.optString("nome", "").trim();
        int de = b.optInt("de", -1), ate = b.optInt("ate", -1);
        // ate must be at least de, so a block crossing midnight (de 22, ate 2) is dropped. A block
        // with de == ate is kept.
        if (nome.isEmpty() || de < 0 || de > 23 || ate < de || ate > 23) continue;
        // A missing "dias" falls back to "0123456".
        v.grade.add(Grade.montar(nome, de, ate, b.optString("dias", "0123456")));
      }
      JSONObject pa = j.optJSONObject("programaAgora");
      if (pa != null) v.programaAgora = pa.optString("nome", null);
      JSONObject mt = j.optJSONObject("maisTocadas");
      if (mt != null) {
        mais(mt.optJSONArray("semana"), v.semana);
        mais(mt.optJSONArray("hoje"), v.hoje);
      }
      // An absent field stays -1, and a non-numeric value also becomes -1.
      v.ouvintes = j.has("ouvintes") ? j.optInt("ouvintes", -1) : -1;
      return v;
    } catch (Exception e) { return null; }
  }

  /** Leitura leve do que está no ar (/agora); sem resposta ou com erro devolve um Agora vazio. */
  public static Agora agora() {
    String raw = baixar(SITE + "/agora");
    if (raw == null) return new Agora();
    Agora a = new Agora();
    try {
      JSONObject j = new JSONObject(raw);
      a.ok = j.optBoolean("ok", false);
      a.fora = j.optBoolean("offline", false);
      // Prefers "song", then "title", then empty.
      a.linha = j.optString("song", j.optString("title", ""));
      // This endpoint names the count "listeners", unlike "ouvintes" in /vitrine.
      a.ouvintes = j.has("listeners") ? j.optInt("listeners", -1) : -1;
    } catch (Exception e) { /* fica com o que já foi lido */ }
    return a;
  }

  /** Envia o pedido: devolve a mensagem de aviso quando recusado ou sem rede, e null quando
   * aceito. */
  public static String pedir(String nome, String musica, String recado) {
    HttpURLConnection c = null;
    try {
      JSONObject corpo = new JSONObject();
      corpo.put("nome", nome);
      corpo.put("musica", musica);
      corpo.put("recado", recado);
      c = (HttpURLConnection) new URL(SITE + "/pedido").openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setRequestProperty("User-Agent", "RADIO-Android");
      try (OutputStream os = c.getOutputStream()) {
        os.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
      }
      int cod = c.getResponseCode();
      // A status of 400 or above is read from the error stream, which can be null. In that case
      // the body counts as an empty object and the default message is returned.
      String raw = ler(cod < 400 ? c.getInputStream() : c.getErrorStream());
      JSONObject r = raw == null ? new JSONObject() : new JSONObject(raw);
      // Acceptance needs both a status below 400 and "ok": true. A 2xx response without it counts
      // as a refusal.
      if (cod < 400 && r.optBoolean("ok", false)) return null;
      // recusa: usa a mensagem "erro" do servidor, se houver
      return r.optString("erro", "Não deu pra mandar agora. Tenta de novo daqui a pouco.");
    } catch (Exception e) {
      return "Sem internet agora. Tenta de novo daqui a pouco.";
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private static void mais(JSONArray arr, List<Mais> dst) {
    // Keeps at most 10 items. Skipped entries don't count, so later ones can still fill the list.
    for (int i = 0; arr != null && i < arr.length() && dst.size() < 10; i++) {
      JSONObject o = arr.optJSONObject(i);
      if (o == null) continue;
      Mais m = new Mais();
      m.titulo = o.optString("titulo", "");
      m.artista = o.optString("artista", "");
      m.vezes = o.optInt("vezes", 0);
      if (!m.titulo.isEmpty()) dst.add(m);  // item sem título é ignorado
    }
  }

  private static Faixa faixa(JSONObject o) {
    if (o == null || o.optString("titulo", "").isEmpty()) return null;
    Faixa f = new Faixa();
    f.titulo = o.optString("titulo", "");
    f.artista = o.optString("artista", "");
    // isNull keeps an explicit JSON null as Java null instead of the text "null".
    f.foto = o.isNull("foto") ? null : o.optString("foto", null);
    f.nivel = o.isNull("nivel") ? null : o.optString("nivel", null);
    f.inicio = hora(o.optString("hora", ""));
    f.duracaoMs = o.optLong("duracaoMs", 0);
    return f;
  }

  /** Data ISO 8601 em UTC → epoch ms; null/vazio/erro → 0. */
  static long hora(String iso) {
    if (iso == null || iso.isEmpty()) return 0;
    // Accepts millisecond and second precision. Both patterns require a literal trailing Z, so an
    // offset such as +00:00 gives 0.
    String[] padroes = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
    for (String p : padroes) {
      try {
        // A new formatter is made per attempt, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(iso).getTime();
      } catch (Exception e) { /* tenta o próximo formato */ }
    }
    return 0;
  }

  /** Chave de comparação: sem acento, tudo em minúsculas, trechos entre parênteses/colchetes
   * removidos, só letras e dígitos separados por um espaço. */
  public static String limpo(String s) {
    if (s == null) return "";
    // NFD splits accented letters into base letters plus combining marks, which \p{M} then
    // removes.
    String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    // For example, "Canção (Ao Vivo) [Remix]!" becomes "cancao".
    return n.toLowerCase(Locale.ROOT).replaceAll("\\(.*?\\)|\\[.*?\\]", " ")
        .replaceAll("[^a-z0-9]+", " ").trim();
  }

  /** GET com timeout curto; null em qualquer falha ou resposta diferente de 200. */
  static String baixar(String url) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(7000);
      c.setReadTimeout(7000);
      c.setRequestProperty("User-Agent", "RADIO-Android");
      c.setRequestProperty("Accept", "application/json");
      // Only exactly 200 is accepted. Other 2xx codes also give null.
      if (c.getResponseCode() != 200) return null;
      return ler(c.getInputStream());
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Lê o corpo como UTF-8, parando depois de cerca de 400 mil caracteres. */
  private static String ler(InputStream in) throws IOException {
    if (in == null) return null;
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String l;
      while ((l = r.readLine()) != null && sb.length() < 400000) sb.append(l);
    }
    return sb.toString();
  }
}
