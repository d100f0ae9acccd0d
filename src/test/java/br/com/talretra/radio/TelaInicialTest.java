/*
 * Drives TelaInicial through the manifest's launcher entry, with SiteRadio serving a fresh copy of
 * stubs/site.json. Network work runs on other threads, so each check waits with Apoio.esperar. The
 * 20 s polling is advanced with idleFor on the paused main looper.
 */
package br.com.talretra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TelaInicialTest {

  @Before
  public void dados() throws Exception {
    // The tests rewrite the data file, so each one starts again from the sample.
    Apoio.amostra();
  }

  private static ActivityController<? extends Activity> abrir() throws Exception {
    ActivityController<? extends Activity> c = Apoio.lancar(Intent.CATEGORY_LAUNCHER);
    TelaInicial t = (TelaInicial) c.get();
    // ler runs on another thread, so the test waits until the sample's track title appears.
    Apoio.esperar(() -> t.faixa.getText().toString().contains("Canção da Manhã"));
    return c;
  }

  private static void passar(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  @Test
  public void naTvAbreTelaTv() throws Exception {
    UiModeManager modo = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
    // Setting television mode before the launch makes TelaInicial finish and start TelaTv.
    shadowOf(modo).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    Activity a = Apoio.lancar(Intent.CATEGORY_LAUNCHER).get();
    assertTrue(a instanceof TelaInicial && a.isFinishing());
    Intent aberta = shadowOf(a).getNextStartedActivity();
    assertEquals(TelaTv.class.getName(), aberta.getComponent().getClassName());
  }

  @Test
  public void noCelularMostraVitrineComLed() throws Exception {
    TelaInicial t = (TelaInicial) abrir().get();
    String faixa = t.faixa.getText().toString(), resto = t.detalhes.getText().toString();
    // The exact text checks the line order: title, artist, program, listeners.
    assertEquals("Canção da Manhã\nBanda Talretra\nNo ar: Bom Dia Rádio\n37 ouvintes", faixa);
    assertTrue(resto.contains("Estrada Velha — Duo Serra"));
    assertTrue(resto.contains("20h–23h Noite Adentro"));
    // Uses the same day digit as TelaInicial, so the checks below hold on any day: the weekday
    // block must show only on days 1–5, and the Saturday one only on day 6.
    String hoje = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    assertEquals("12345".contains(hoje), resto.contains("06h–09h Bom Dia Rádio"));
    assertEquals("6".contains(hoje), resto.contains("Sábado Sertanejo"));
    assertTrue(resto.contains("Mar Aberto — Lia Costa (14)"));
    assertTrue(resto.contains("Canção da Manhã — Banda Talretra (3)"));
    // 2600 ms is the "quente" turn time in LedViewTest, so the sample's track level selects that
    // profile.
    assertEquals(2600L, Apoio.campo(t.led, "volta"));
    assertEquals(true, Apoio.campo(t.led, "ligado"));
  }

  @Test
  public void semSiteMostraAviso() throws Exception {
    // With the site stopped, both the load and the request must end with the no-internet text.
    Apoio.semSite(() -> {
      TelaInicial t = (TelaInicial) Apoio.lancar(Intent.CATEGORY_LAUNCHER).get();
      Apoio.esperar(() -> t.faixa.getText().toString().equals("Sem internet agora. Tentando de novo…"));
      t.botao.performClick();
      Apoio.esperar(() -> t.resposta.getText().toString().startsWith("Sem internet agora. Tenta de"));
    });
  }

  @Test
  public void consultaAgoraEReleQuandoAFaixaMuda() throws Exception {
    ActivityController<? extends Activity> c = abrir();
    TelaInicial t = (TelaInicial) c.get();
    JSONObject d = Apoio.amostra();
    // A new title makes the next poll fail the containment check and reload. The new listener
    // count, 50, arrives through /agora.
    d.put("ouvintes", 50).getJSONObject("noAr").put("titulo", "Outra Canção (Ao Vivo)");
    Apoio.gravar(d);
    // Lets the first poll run. The wait then covers two threads: the poll, then the reload it
    // triggers.
    passar(Duration.ofSeconds(20));
    Apoio.esperar(() -> t.faixa.getText().toString().startsWith("Outra Canção (Ao Vivo)\n"));
    assertTrue(t.faixa.getText().toString().endsWith("50 ouvintes"));
    // Without noAr, /agora reports offline and the reload returns null. The text then starts with
    // "Fora do ar".
    d.remove("noAr");
    Apoio.gravar(d);
    passar(Duration.ofSeconds(20));
    Apoio.esperar(() -> t.faixa.getText().toString().startsWith("Fora do ar"));
    // leaving the screen stops the polling
    Apoio.amostra();
    c.pause().stop();
    passar(Duration.ofSeconds(60));
    // Gives any stray thread time to post, and passar(ZERO) then runs those posts.
    Thread.sleep(300);
    passar(Duration.ZERO);
    assertTrue(t.faixa.getText().toString().startsWith("Fora do ar"));
  }

  @Test
  public void pedidoMostraRecusaOuEnvio() throws Exception {
    TelaInicial t = (TelaInicial) abrir().get();
    // With only a name, the server replies "Faltou a música do pedido.", and that text is shown as
    // is.
    t.nome.setText("Ana");
    t.botao.performClick();
    Apoio.esperar(() -> t.resposta.getText().toString().equals("Faltou a música do pedido."));
    t.musica.setText("Mar Aberto");
    t.recado.setText("Bom dia!");
    t.botao.performClick();
    Apoio.esperar(() -> t.resposta.getText().toString().equals("Pedido enviado!"));
    assertEquals("", t.musica.getText().toString());
    JSONObject p = Apoio.site.pedidos.get(Apoio.site.pedidos.size() - 1);
    // The exact JSON checks that the body carries nome, musica and recado in that order.
    assertEquals("{\"nome\":\"Ana\",\"musica\":\"Mar Aberto\",\"recado\":\"Bom dia!\"}", p.toString());
  }
}
