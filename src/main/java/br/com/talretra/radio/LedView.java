/*
 * Draws an animated glowing outline around the view: a faint fixed rounded-rect stroke, and over
 * it a brighter stroke shaded by a sweep gradient that is rotated a little on every tick. definir
 * sets colours, lap time and strength from a profile name and starts the self-reposting passo
 * loop, while desligar stops it. onDraw builds the gradient again only after it has been set to
 * null by a colour or size change. Attaching to and detaching from the window restart and stop the
 * loop.
 */
package br.com.talretra.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Contorno luminoso animado: um degradê angular (SweepGradient) gira em volta de um retângulo
 * arredondado, sobre um contorno fixo e fraco. Cada perfil tem cores, velocidade de volta e
 * intensidade próprias. A animação para ao sair da tela.
 */
public class LedView extends View {

  private static final long PASSO_MS = 66; // ~15 quadros por segundo

  private final Paint luz = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint contorno = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF caixa = new RectF();
  private final Matrix giro = new Matrix();
  private SweepGradient degrade;
  private int c1, c2;
  private long volta = 5000;
  private float forca = 1f, angulo = 0f;
  private boolean ligado = false;
  private final Runnable passo = new Runnable() {
    @Override public void run() {
      if (!ligado) return;                    // ao desligar, o laço morre aqui
      // Each tick adds 360·66/volta degrees, e.g. 4.752° for volta=5000, so one lap takes about
      // volta ms; the modulo keeps the angle in [0,360).
      angulo = (angulo + (360f * PASSO_MS / volta)) % 360f;
      invalidate(); postDelayed(this, PASSO_MS);
    }
  };

  public LedView(Context c) { super(c); iniciar(); }
  public LedView(Context c, AttributeSet a) { super(c, a); iniciar(); }

  private void iniciar() {
    float d = getResources().getDisplayMetrics().density;
    luz.setStyle(Paint.Style.STROKE);
    luz.setStrokeWidth(2.2f * d);
    contorno.setStyle(Paint.Style.STROKE);
    contorno.setStrokeWidth(1.0f * d);
    setWillNotDraw(false);
  }

  /** perfil = "cotidiana" | "quente" | "vez"; qualquer outro valor desliga. */
  public void definir(String perfil) {
    final int nc1, nc2; final long nvolta; final float nforca;
    if ("quente".equals(perfil)) { nc1 = 0xFFFF2B1F; nc2 = 0xFFFF7A2E; nvolta = 2600; nforca = 1.00f; }
    else if ("cotidiana".equals(perfil)) { nc1 = 0xFF2F7DFF; nc2 = 0xFF5FB4FF; nvolta = 5000; nforca = 0.85f; }
    else if ("vez".equals(perfil)) { nc1 = 0xFF8FE3FF; nc2 = 0xFFC9F3FF; nvolta = 9000; nforca = 0.60f; }
    else { desligar(); return; }
    // Each profile has its own c1, so comparing c1 alone is enough to detect a profile change.
    boolean mudouCor = (nc1 != c1) || !ligado;
    c1 = nc1; c2 = nc2; volta = nvolta; forca = nforca;
    ligado = true;
    if (mudouCor) degrade = null;          // recalcula o degradê na próxima pintura
    // Removing before posting keeps a single loop; two queued copies would double the speed.
    if (mudouCor) { removeCallbacks(passo); post(passo); }
    invalidate();
  }

  private void desligar() { ligado = false; removeCallbacks(passo); invalidate(); }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); degrade = null; }

  @Override protected void onDraw(Canvas canvas) {
    if (!ligado || getWidth() == 0) return;
    float d = getResources().getDisplayMetrics().density;
    // Insetting by half the stroke width keeps the stroke inside the view bounds, so its edge is
    // not clipped.
    float inset = luz.getStrokeWidth() / 2f;
    caixa.set(inset, inset, getWidth() - inset, getHeight() - inset);
    float r = 18 * d;
    float cx = getWidth() / 2f, cy = getHeight() / 2f;

    if (degrade == null) {
      // The sweep is transparent up to 55%, fades to alpha 90·forca by 75%, peaks at c2, c1 and a
      // white tip near 100%, then returns to transparent so the 0°/360° seam is hidden.
      int fim = Color.argb(0, Color.red(c2), Color.green(c2), Color.blue(c2));
      int mid = Color.argb((int)(90 * forca), Color.red(c2), Color.green(c2), Color.blue(c2));
      int[] cores = {fim, fim, mid, c2, c1, Color.WHITE, fim};
      float[] pos = {0f, .55f, .75f, .92f, .978f, .997f, 1f};
      degrade = new SweepGradient(cx, cy, cores, pos);
    }
    giro.setRotate(angulo, cx, cy);
    degrade.setLocalMatrix(giro);
    luz.setShader(degrade);
    // For example, forca 0.60 gives 255·0.75 ≈ 191, and forca 1.00 is capped at 255.
    luz.setAlpha((int) Math.min(255, 255 * (forca + 0.15f)));
    contorno.setColor(Color.argb((int)(80 * forca), Color.red(c1), Color.green(c1), Color.blue(c1)));
    canvas.drawRoundRect(caixa, r, r, contorno);
    canvas.drawRoundRect(caixa, r, r, luz);
  }

  @Override protected void onDetachedFromWindow() { removeCallbacks(passo); super.onDetachedFromWindow(); }
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (ligado) { removeCallbacks(passo); post(passo); }
  }
}
