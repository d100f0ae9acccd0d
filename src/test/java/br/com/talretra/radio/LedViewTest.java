/*
 * Tests LedView's animation, reading its private fields by reflection and moving the paused
 * main-looper clock by hand. Each known profile sets two colours, a full-turn time and a strength,
 * and the angle advances 360 × 66 / volta degrees per 66 ms step. An unknown profile, or a view
 * removed from the window, keeps the angle still.
 */
package br.com.talretra.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedViewTest {

  private Activity tela;
  private LedView led;

  @Before
  public void abrir() {
    // Hosts the view in a real Activity window so that attaching and detaching happen.
    tela = Robolectric.setupActivity(Activity.class);
    led = new LedView(tela);
    tela.setContentView(led);
  }

  /**
   * Reads the private rotation angle through Apoio.campo.
   */
  private float angulo() throws Exception {
    return (float) Apoio.campo(led, "angulo");
  }

  /**
   * Moves the looper clock forward and runs the tasks that fall due. With 0 ms it runs only tasks
   * that are already due.
   */
  private float depoisDe(long ms) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    return angulo();
  }

  @Test
  public void cadaPerfilTemCoresVoltaEForca() throws Exception {
    // The columns are: profile name, c1, c2, turn time in ms, and strength. For "quente", one step
    // is 360 × 66 / 2600 ≈ 9.14°.
    Object[][] perfis = {
      {"quente", 0xFFFF2B1F, 0xFFFF7A2E, 2600L, 1.00f},
      {"cotidiana", 0xFF2F7DFF, 0xFF5FB4FF, 5000L, 0.85f},
      {"vez", 0xFF8FE3FF, 0xFFC9F3FF, 9000L, 0.60f},
    };
    for (Object[] p : perfis) {
      led.definir((String) p[0]);
      float antes = depoisDe(0);
      assertEquals(p[1], Apoio.campo(led, "c1"));
      assertEquals(p[2], Apoio.campo(led, "c2"));
      assertEquals(p[4], Apoio.campo(led, "forca"));
      // one step of 66 ms turns 360 × 66 / volta degrees
      assertEquals((antes + 360f * 66 / (long) p[3]) % 360f, depoisDe(66), 0.001f);
    }
    // A name outside the table must leave the angle unchanged for a whole second.
    led.definir("outro");
    float parado = depoisDe(0);
    assertEquals(parado, depoisDe(1000), 0f);
  }

  @Test
  public void paraForaDaTelaEVoltaAoEntrar() throws Exception {
    led.definir("vez");
    // Replacing the content detaches the LED. The angle must then stay fixed, and it moves again
    // once the view is re-attached.
    tela.setContentView(new View(tela));
    float fora = depoisDe(0);
    assertEquals(fora, depoisDe(1000), 0f);
    tela.setContentView(led);
    assertNotEquals(fora, depoisDe(1000), 0f);
  }
}
