/*
 * Shows the phone screen, or starts TelaTv and finishes at once when running on a TV. The screen
 * is built in code: the LED outline with the current track on top, a details area, and the request
 * form, all inside a scroll view. Vitrine.ler runs once from onCreate, and then every time a poll
 * finds that the track has changed. Between onStart and onStop, Vitrine.agora is polled every 20
 * s. The results of background threads come back through the main-thread handler. The fields
 * vitrine, ouvintes and fora together feed pintarFaixa.
 */
package br.com.talretra.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Tela do celular: a faixa no ar dentro do contorno luminoso, próximas faixas, programação de
 * hoje, mais tocadas e o formulário de pedidos. Numa TV abre a TelaTv.
 */
public class TelaInicial extends Activity {

  /**
   * Serves both as the first delay in onStart and as the repeat delay. The first poll therefore
   * comes 20 s after the screen starts, and the initial data comes from ler instead.
   */
  static final long INTERVALO_MS = 20000;

  /**
   * Background threads hand their results to the UI through this handler. removeCallbacks in
   * onStop cancels only consultar, not the result posts of threads that are already running.
   */
  private final Handler mao = new Handler(Looper.getMainLooper());
  /**
   * These view fields are package-private, and the tests read them directly.
   */
  LedView led;
  TextView faixa, detalhes, resposta;
  EditText nome, musica, recado;
  Button botao;
  private Vitrine vitrine;
  /**
   * A value of -1 means no count is known, and pintarFaixa then leaves the line out. A poll
   * overwrites the count only with a value >= 0, but a full reload copies whatever value Vitrine
   * gives.
   */
  private int ouvintes = -1;
  /**
   * Set by each poll. When it is true, the top text starts with "Fora do ar".
   */
  private boolean fora = false;
  /** Consulta /agora a cada 20 s enquanto a tela está visível. */
  private final Runnable consultar = new Runnable() {
    @Override public void run() {
      emSegundoPlano(() -> { Vitrine.Agora a = Vitrine.agora(); mao.post(() -> mostrar(a)); });
      mao.postDelayed(this, INTERVALO_MS);
    }
  };

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // The check comes before any view is built. The return keeps finish() from being followed by
    // layout work.
    if (TelaTv.ehTv(this)) {
      startActivity(new Intent(this, TelaTv.class));
      finish();
      return;
    }
    LinearLayout coluna = new LinearLayout(this);
    coluna.setOrientation(LinearLayout.VERTICAL);
    // Converts 16 dp to pixels: at density 2.0 that gives 32 px.
    int p = (int) (16 * getResources().getDisplayMetrics().density);
    coluna.setPadding(p, p, p, p);

    // o contorno luminoso ocupa a moldura inteira, atrás da faixa no ar
    FrameLayout moldura = new FrameLayout(this);
    // FrameLayout draws its children in the order they are added, so the LED is added first to
    // paint behind the text.
    led = new LedView(this);
    moldura.addView(led, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    faixa = new TextView(this);
    faixa.setTextSize(20);
    faixa.setPadding(p, p, p, p);
    moldura.addView(faixa);
    coluna.addView(moldura);

    detalhes = new TextView(this);
    detalhes.setPadding(0, p, 0, p);
    coluna.addView(detalhes);

    nome = campo(coluna, "Seu nome");
    musica = campo(coluna, "Música");
    recado = campo(coluna, "Recado");
    botao = new Button(this);
    botao.setText("Pedir");
    botao.setOnClickListener(v -> pedir());
    coluna.addView(botao);
    resposta = new TextView(this);
    coluna.addView(resposta);

    ScrollView rolagem = new ScrollView(this);
    rolagem.addView(coluna);
    setContentView(rolagem);
    // Makes the first full load here. Polling only starts later, from onStart.
    ler();
  }

  private EditText campo(LinearLayout coluna, String dica) {
    EditText e = new EditText(this);
    e.setHint(dica);
    coluna.addView(e);
    return e;
  }

  @Override
  protected void onStart() {
    super.onStart();
    mao.postDelayed(consultar, INTERVALO_MS);
  }

  @Override
  protected void onStop() {
    mao.removeCallbacks(consultar);
    super.onStop();
  }

  /**
   * Every call starts a new, unpooled thread.
   */
  private static void emSegundoPlano(Runnable r) { new Thread(r).start(); }

  private void ler() {
    emSegundoPlano(() -> { Vitrine v = Vitrine.ler(); mao.post(() -> mostrar(v)); });
  }

  /**
   * A null v means the load failed. The stored vitrine is then cleared, so pintarFaixa shows the
   * no-internet line, the LED gets null, and the details keep their old text.
   */
  private void mostrar(Vitrine v) {
    vitrine = v;
    if (v != null) ouvintes = v.ouvintes;
    led.definir(v == null || v.noAr == null ? null : v.noAr.nivel);
    pintarFaixa();
    if (v == null) return;
    List<String> seguir = new ArrayList<>(), grade = new ArrayList<>();
    for (Vitrine.Faixa f : v.aSeguir) seguir.add(f.titulo + " — " + f.artista);
    // dígito de hoje como em Grade.Bloco.dias: 0 = domingo
    String hoje = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    for (Grade.Bloco g : v.grade) {
      // This is a single-character match. A block with dias "135" is listed only on Monday,
      // Wednesday and Friday.
      if (!g.dias.contains(hoje)) continue;
      // With de 6, ate 9 and the name "Bom Dia Rádio", this prints "06h–09h Bom Dia Rádio".
      grade.add(String.format(Locale.ROOT, "%02dh–%02dh %s", g.de, g.ate, g.nome));
    }
    StringBuilder sb = new StringBuilder();
    secao(sb, "A seguir", seguir);
    secao(sb, "Programação de hoje", grade);
    secao(sb, "Mais tocadas da semana", maisTocadas(v.semana));
    secao(sb, "Mais tocadas de hoje", maisTocadas(v.hoje));
    // trim drops the leading newline of the first non-empty section and the trailing newline of
    // the last.
    detalhes.setText(sb.toString().trim());
  }

  private static void secao(StringBuilder sb, String titulo, List<String> linhas) {
    // An empty list adds nothing, so no heading ever appears without lines under it.
    if (linhas.isEmpty()) return;
    sb.append('\n').append(titulo).append('\n');
    for (String l : linhas) sb.append(l).append('\n');
  }

  private static List<String> maisTocadas(List<Vitrine.Mais> lista) {
    List<String> linhas = new ArrayList<>();
    for (Vitrine.Mais m : lista) linhas.add(m.titulo + " — " + m.artista + " (" + m.vezes + ")");
    return linhas;
  }

  /**
   * "Fora do ar" takes priority over the no-internet line. The track lines still follow it if the
   * stored vitrine has a track. A full result reads, for example, "title\nartist\nNo ar:
   * program\n37 ouvintes".
   */
  private void pintarFaixa() {
    StringBuilder sb = new StringBuilder();
    if (fora) sb.append("Fora do ar\n");
    else if (vitrine == null) sb.append("Sem internet agora. Tentando de novo…\n");
    if (vitrine != null && vitrine.noAr != null) {
      sb.append(vitrine.noAr.titulo).append('\n').append(vitrine.noAr.artista).append('\n');
    }
    if (vitrine != null && vitrine.programaAgora != null) {
      sb.append("No ar: ").append(vitrine.programaAgora).append('\n');
    }
    if (ouvintes >= 0) sb.append(ouvintes).append(" ouvintes");
    faixa.setText(sb.toString().trim());
  }

  /**
   * Called on the main thread with each poll's result.
   */
  private void mostrar(Vitrine.Agora a) {
    fora = a.fora;
    if (a.ouvintes >= 0) ouvintes = a.ouvintes;
    pintarFaixa();
    // relê a vitrine quando nenhuma está na tela ou quando a faixa no ar mudou
    String titulo = vitrine == null || vitrine.noAr == null ? null : vitrine.noAr.titulo;
    // Compares cleaned text, and limpo drops bracketed parts: "Canção (Ao Vivo)" becomes "cancao".
    // So a change only in such a suffix does not trigger a reload. While no title is shown, every
    // poll retries ler.
    if (titulo == null || !Vitrine.limpo(a.linha).contains(Vitrine.limpo(titulo))) ler();
  }

  /**
   * The field text is read on the main thread before the worker starts. On success only the song
   * field is cleared, so the name and message stay filled in for the next request.
   */
  private void pedir() {
    String n = nome.getText().toString(), m = musica.getText().toString();
    String r = recado.getText().toString();
    resposta.setText("Enviando…");
    emSegundoPlano(() -> {
      String erro = Vitrine.pedir(n, m, r);
      mao.post(() -> {
        resposta.setText(erro == null ? "Pedido enviado!" : erro);
        if (erro == null) musica.setText("");
      });
    });
  }
}
