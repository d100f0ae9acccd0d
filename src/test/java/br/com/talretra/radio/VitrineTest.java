/*
 * Checks Vitrine's parsing, its null results on empty or broken data, and its helpers limpo and
 * hora, against data served by SiteRadio.
 */
package br.com.talretra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vitrine against the stand-in of the radio's site. */
@RunWith(RobolectricTestRunner.class)
public class VitrineTest {

  @Before
  public void dados() throws Exception {
    // Every test rewrites the data file, so each one starts from the sample again.
    Apoio.amostra();
  }

  @Test
  public void descartaBlocosInvalidosEGuardaDezMaisTocadas() throws Exception {
    JSONObject d = Apoio.amostra();
    // Four blocks must be dropped: a blank name, a start after its end (22 to 2), an end of 24,
    // and a start of -1. "Hora Certa", running from 3 to 3, is kept, so equal hours are valid.
    JSONArray pg = new JSONArray().put(bloco(" ", 1, 2)).put(bloco("Virada", 22, 2))
        .put(bloco("Tarde", 5, 24)).put(bloco("Cedo", -1, 3)).put(bloco("Hora Certa", 3, 3));
    // An entry without a title is dropped. Of the 12 numbered ones, the first 10 are kept in
    // order.
    JSONArray semana = new JSONArray().put(new JSONObject().put("artista", "Sem Título"));
    for (int i = 1; i <= 12; i++) semana.put(new JSONObject().put("titulo", "Faixa " + i));
    // A listener count that is not a number must come back as -1.
    d.put("programacao", pg).put("ouvintes", "muitos").getJSONObject("maisTocadas").put("semana", semana);
    Apoio.gravar(d);
    Vitrine v = Vitrine.ler();
    assertEquals(1, v.grade.size());
    // A block without dias gets the default of all seven days.
    assertEquals("Hora Certa 0123456", v.grade.get(0).nome + " " + v.grade.get(0).dias);
    assertEquals(10, v.semana.size());
    assertEquals("Faixa 1", v.semana.get(0).titulo);
    assertEquals(-1, v.ouvintes);
  }

  private static JSONObject bloco(String nome, int de, int ate) throws Exception {
    return new JSONObject().put("nome", nome).put("de", de).put("ate", ate);
  }

  @Test
  public void vazioOuErroDaoNulo() throws Exception {
    JSONObject d = Apoio.amostra();
    // Without noAr, the site answers with "vazio", and ler gives null.
    d.remove("noAr");
    Apoio.gravar(d);
    assertNull(Vitrine.ler());
    // Broken data makes the server fail, so ler gives null and agora gives ok false, an empty line
    // and -1. The double space in the expected text comes from that empty line.
    Apoio.gravar("{quebrado");
    assertNull(Vitrine.ler());
    Vitrine.Agora a = Vitrine.agora();
    assertEquals("false  -1", a.ok + " " + a.linha + " " + a.ouvintes);
  }

  @Test
  public void limpoEHora() {
    // limpo lowercases, strips accents, and drops bracketed parts and punctuation. It also trims,
    // turns the em dash into a space, and gives "" for null.
    assertEquals("cancao", Vitrine.limpo("Canção (Ao Vivo) [Remix]!"));
    assertEquals("ja e tudo", Vitrine.limpo("  Já É—Tudo "));
    assertEquals("", Vitrine.limpo(null));
    // hora turns an instant ending in Z into epoch milliseconds. The offset form and the empty
    // string both give 0.
    assertEquals(1500, Vitrine.hora("1970-01-01T00:00:01.500Z"));
    assertEquals(1000, Vitrine.hora("1970-01-01T00:00:01Z"));
    assertEquals(0, Vitrine.hora("1970-01-01T00:00:01+00:00"));
    assertEquals(0, Vitrine.hora(""));
  }
}
