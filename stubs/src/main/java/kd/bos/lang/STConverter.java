// Stand-in for the host platform's simplified-to-traditional Chinese converter. No conversion table ships with the
// stand-in, so the text comes back as given.
package kd.bos.lang;

public class STConverter {
	public static String sc2tc(String text) {
		return text;
	}
}
