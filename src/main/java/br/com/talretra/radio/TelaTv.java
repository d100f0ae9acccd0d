package br.com.talretra.radio;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tela para TV Android: um WebView em tela cheia com a página da TV, que toca ao abrir e
 * responde ao controle remoto.
 *
 * <p>Controle remoto: OK/Enter/Play-Pause alterna tocar/parar, Stop/Pause para, Play retoma.</p>
 */
public class TelaTv extends Activity {

  static final String ENDERECO = "https://radio.example/tv.html?tocar=1";

  private WebView web;
  private final Handler mao = new Handler(Looper.getMainLooper());
  /**
   * Does nothing once onDestroy has cleared web.
   */
  private final Runnable recarregar = () -> { if (web != null) web.loadUrl(ENDERECO); };

  /** É smart TV/box Android mesmo, não celular esticado? */
  static boolean ehTv(Context c) {
    UiModeManager um = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
    return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // mantém a tela acesa enquanto esta tela estiver visível
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(11, 11, 12));
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);

    WebSettings ws = web.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setMediaPlaybackRequiresUserGesture(false);   // o áudio toca sem clique
    // The suffix is added to the default user agent, so the page can recognize this TV app.
    ws.setUserAgentString(ws.getUserAgentString() + " RADIO-TV");

    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only a main-frame failure replaces the page. Failed subresources leave it as it is.
        if (req.isForMainFrame()) {
          // página principal falhou: avisa na tela e tenta de novo em 10 s
          v.loadDataWithBaseURL(null, "<html><body style='background:#0b0b0c;color:#a1a1a8;"
              + "font:24px sans-serif;display:grid;place-items:center;height:90vh'>Sem internet "
              + "agora. Tentando de novo…</body></html>", "text/html", "utf-8", null);
          // Clearing first leaves at most one pending retry, however many errors arrive.
          mao.removeCallbacks(recarregar);
          mao.postDelayed(recarregar, 10000);
        }
      }
    });

    setContentView(web);
    esconderBarras();
    web.loadUrl(ENDERECO);
    web.requestFocus();
  }

  private void esconderBarras() {
    // modo imersivo: barras do sistema ocultas, reaparecem com o gesto e somem sozinhas
    web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Only key-down triggers an action, so one press runs the JavaScript once. Key-up goes to
    // normal handling.
    if (e.getAction() != KeyEvent.ACTION_DOWN || web == null) return super.dispatchKeyEvent(e);
    String js = null;
    switch (e.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_CENTER:      // OK/Enter: tocar ↔ parar
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        // The window.rcpTv&& guard turns the call into a no-op when the page has no rcpTv, such as
        // the offline notice.
        js = "window.rcpTv&&rcpTv.alternar()"; break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:       // play puro sempre retoma
        js = "window.rcpTv&&rcpTv.tocar()"; break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_STOP:
        js = "window.rcpTv&&rcpTv.parar()"; break;
      default: return super.dispatchKeyEvent(e);   // setas/voltar: navegação nativa
    }
    web.evaluateJavascript(js, null);
    // Consuming the event keeps the WebView from also handling the key.
    return true;
  }

  @Override
  public void onWindowFocusChanged(boolean temFoco) {
    super.onWindowFocusChanged(temFoco);
    // Hides the bars again when focus returns, since the immersive flags can be cleared in the
    // meantime.
    if (temFoco && web != null) esconderBarras();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Stops audio while the screen is not visible, and onRestart resumes it. onRestart does not
    // run on first launch, so the first start depends on the page loaded from ENDERECO.
    if (web != null) web.evaluateJavascript("window.rcpTv&&rcpTv.parar()", null);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (web != null) web.evaluateJavascript("window.rcpTv&&rcpTv.tocar()", null);
  }

  @Override
  protected void onDestroy() {
    // Cancelling the retry before destroying keeps it from loading into a destroyed WebView.
    mao.removeCallbacks(recarregar);
    if (web != null) {
      web.stopLoading();
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
