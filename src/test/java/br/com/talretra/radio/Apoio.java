package br.com.talretra.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.SiteRadio;

/**
 * For the tests: the stand-in of the radio's site, started once on a free loopback port with a
 * copy of stubs/site.json, and radio.site pointed at it before Vitrine is loaded.
 */
final class Apoio {

  static final Path DADOS;
  static SiteRadio site;

  static {
    try {
      DADOS = Files.createTempFile("site", ".json");
      site = new SiteRadio(0, DADOS);
      System.setProperty("radio.site", "http://127.0.0.1:" + site.porta());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private Apoio() {}

  /** Puts the sample data back and returns it, for a test to change and write. */
  static JSONObject amostra() throws Exception {
    Files.copy(Paths.get("stubs/site.json"), DADOS, StandardCopyOption.REPLACE_EXISTING);
    return new JSONObject(new String(Files.readAllBytes(DADOS), StandardCharsets.UTF_8));
  }

  static void gravar(Object dados) throws Exception {
    Files.write(DADOS, dados.toString().getBytes(StandardCharsets.UTF_8));
  }

  interface Passo { void rodar() throws Exception; }

  /** Runs the step with the site down, then brings it back on the same port. */
  static void semSite(Passo p) throws Exception {
    int porta = site.porta();
    site.parar();
    try {
      p.rodar();
    } finally {
      site = new SiteRadio(porta, DADOS);
    }
  }

  /** Starts the activity that the manifest gives for MAIN and this category. */
  static ActivityController<? extends Activity> lancar(String categoria) throws Exception {
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(categoria)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
    String nome = r.activityInfo.name;
    return Robolectric.buildActivity(Class.forName(nome).asSubclass(Activity.class),
        i.setClassName(r.activityInfo.packageName, nome)).setup();
  }

  /** Runs the main looper until the condition holds: network calls run on other threads. */
  static void esperar(BooleanSupplier condicao) throws Exception {
    for (int i = 0; i < 250 && !condicao.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condicao.getAsBoolean());
  }

  static Object campo(Object o, String nome) throws Exception {
    Field f = o.getClass().getDeclaredField(nome);
    f.setAccessible(true);
    return f.get(o);
  }
}
