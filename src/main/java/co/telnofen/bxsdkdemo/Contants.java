/*
 * Holds two shared string constants, an identifier and a starting page address, kept in one place
 * for reuse.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID = "YOUR_AD_ID";
    public static final String url = "http://m.reader.example/m/3?type=2";

}
