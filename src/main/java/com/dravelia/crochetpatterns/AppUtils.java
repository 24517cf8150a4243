/*
 * Helpers shared by the pattern screen and the announcement service: reading a whole web page as
 * text, counting and splitting by a literal separator, checking an e-mail address, and putting a
 * marker in place of a missing device code.
 */
package com.dravelia.crochetpatterns;

import android.util.Patterns;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

public class AppUtils {

	// sayfanın içeriği, hata olursa boş
	public String fetchUrl(String url) {
		// A literal | is percent-encoded as %7C before the URL is built. Any failure, from a
		// malformed URL to a read error, lands in the catch and gives an empty string.
		try (InputStream in = new URL(url.replace("|", "%7C")).openStream()) {
			// With \A (start of input) as the delimiter, next() returns the whole stream as one
			// token. An empty body has no token, which is why hasNext is checked.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			return "";
		}
	}

	public int countOccurrences(String sub, String text) {
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the match
		// count: "a|b|" with "|" splits into a, b and an empty piece, giving 2.
		return text.split(Pattern.quote(sub), -1).length - 1;
	}

	public String[] splitBy(String text, String sep) {
		// Unlike countOccurrences, the default limit drops trailing empty strings, so "a|b|" gives
		// only a and b.
		return text.split(Pattern.quote(sep));
	}

	public boolean isValidEmail(String eposta) {
		return Patterns.EMAIL_ADDRESS.matcher(eposta).matches();
	}

	// cihaz kodu, yoksa "yok"
	public String getDeviceId(String androidId) {
		return androidId == null || androidId.isEmpty() ? "yok" : androidId;
	}

	public String getKeyText(String text) {
		return text;
	}
}
