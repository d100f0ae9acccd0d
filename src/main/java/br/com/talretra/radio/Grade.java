package br.com.talretra.radio;

/** Grade de programas: blocos com nome, horas de início e fim (0–23) e dias da semana. */
public final class Grade {

  private Grade() {}

  public static final class Bloco {
    public String nome = "";
    public int de = 0, ate = 0;
    /** Dígitos dos dias em que vai ao ar, como vieram: "0123456", 0 = domingo. */
    public String dias = "0123456";
  }

  public static Bloco montar(String nome, int de, int ate, String dias) {
    Bloco b = new Bloco();
    b.nome = nome;
    b.de = de;
    b.ate = ate;
    b.dias = dias;
    return b;
  }
}
