package br.com.bralelor.glossabio.util;

import java.text.Normalizer;

/**
 * Removes accents from text, so that words can be searched whatever the accents typed.
 */
public final class Diacritics {

    /**
     * Returns the same text without accents, keeping the case: "Ácido" becomes "Acido".
     *
     * @param text the text
     * @return the text without diacritical marks
     */
    public static String removeDiacriticalMarks(String text) {
        // The decomposed form puts each accent in a combining mark of its own, which is dropped.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
