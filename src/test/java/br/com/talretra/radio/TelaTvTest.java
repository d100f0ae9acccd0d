/*
 * Opens TelaTv through the leanback launcher and inspects its WebView through Robolectric's
 * shadow, which records loads and evaluated JavaScript. The tests cover the page settings and
 * full-screen flags, the mapping of remote keys to page calls, and the offline notice with its
 * single delayed retry. They also check that stopping pauses, resuming plays, and destroying
 * clears the pending retry.
 */
package br.com.talretra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TelaTvTest {

  private ActivityController<? extends Activity> controle;
  private WebView web;
  private ShadowWebView sombra;

  @Before
  public void abrir() throws Exception {
    controle = Apoio.lancar(Intent.CATEGORY_LEANBACK_LAUNCHER);
    ViewGroup conteudo = controle.get().findViewById(android.R.id.content);
    // The WebView must be the first child of the content view.
    web = (WebView) conteudo.getChildAt(0);
    sombra = shadowOf(web);
  }

  @Test
  public void abrePaginaDaTvEmTelaCheia() {
    assertTrue(controle.get() instanceof TelaTv);
    assertEquals(TelaTv.ENDERECO, sombra.getLastLoadedUrl());
    WebSettings ws = web.getSettings();
    assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled());
    assertFalse(ws.getMediaPlaybackRequiresUserGesture());
    // The user agent must keep its default text and end with " RADIO-TV".
    assertTrue(ws.getUserAgentString().endsWith(" RADIO-TV"));
    int flags = controle.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    int barras = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    // Only the two bar-hiding bits are compared; other visibility flags are ignored.
    assertEquals(barras, web.getSystemUiVisibility() & barras);
  }

  @Test
  public void controleRemotoNoApertar() {
    // true means the activity consumed the key.
    assertTrue(tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    // The window.rcpTv guard makes the call do nothing if the page has not defined rcpTv.
    assertEquals("window.rcpTv&&rcpTv.alternar()", sombra.getLastEvaluatedJavascript());
    tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
    assertEquals("window.rcpTv&&rcpTv.tocar()", sombra.getLastEvaluatedJavascript());
    tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
    assertEquals("window.rcpTv&&rcpTv.parar()", sombra.getLastEvaluatedJavascript());
    // A key-up and an unmapped key must leave the last evaluated script unchanged.
    tecla(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
    tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals("window.rcpTv&&rcpTv.parar()", sombra.getLastEvaluatedJavascript());
  }

  private boolean tecla(int acao, int codigo) {
    return controle.get().dispatchKeyEvent(new KeyEvent(acao, codigo));
  }

  /**
   * Every call on the proxy returns principal, and the test relies on isForMainFrame returning it.
   */
  private static WebResourceRequest pedido(boolean principal) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> principal);
  }

  @Test
  public void semInternetAvisaETentaUmaVezEm10s() {
    WebViewClient cliente = sombra.getWebViewClient();
    // An error on a subresource must not replace the page with the notice.
    cliente.onReceivedError(web, pedido(false), null);
    assertNull(sombra.getLastLoadDataWithBaseURL());
    // Loading about:blank lets the later checks see when the retry reloads the address.
    web.loadUrl("about:blank");
    cliente.onReceivedError(web, pedido(true), null);
    // Loaded as a page, not as a data URI whose '#' of the colours would cut off the notice.
    assertNull(sombra.getLastLoadData());
    assertTrue(sombra.getLastLoadDataWithBaseURL().data.contains("Sem internet agora. Tentando"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // A second error at 5 s replaces the pending retry. At 14 s nothing has reloaded yet, and the
    // reload comes at 15 s, 10 s after the latest error.
    cliente.onReceivedError(web, pedido(true), null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals("about:blank", sombra.getLastLoadedUrl());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(TelaTv.ENDERECO, sombra.getLastLoadedUrl());
    // After that single retry, nothing reloads the page again, even 30 s later.
    web.loadUrl("about:blank");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("about:blank", sombra.getLastLoadedUrl());
  }

  @Test
  public void sairParaVoltarTocaEFecharDestroi() {
    controle.pause().stop();
    assertEquals("window.rcpTv&&rcpTv.parar()", sombra.getLastEvaluatedJavascript());
    controle.restart().resume();
    assertEquals("window.rcpTv&&rcpTv.tocar()", sombra.getLastEvaluatedJavascript());
    // Leaves a retry pending. Destroying the activity must remove it, so no task is left queued.
    sombra.getWebViewClient().onReceivedError(web, pedido(true), null);
    controle.pause().stop().destroy();
    assertTrue(sombra.wasDestroyCalled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }
}
