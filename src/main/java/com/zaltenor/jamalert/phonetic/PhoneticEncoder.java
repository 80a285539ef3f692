package com.zaltenor.jamalert.phonetic;

import com.zaltenor.jamalert.service.JamalertServiceMainActivity;

import org.apache.commons.codec.language.DoubleMetaphone;

import java.util.Locale;

/**
 * Phonetic key of a text (a voice match, a word a script expects): the Double Metaphone code of
 * each word, accents stripped first, joined by spaces. Texts that sound alike get the same key.
 */
public final class PhoneticEncoder
{
    private static final DoubleMetaphone encoder = new DoubleMetaphone();

    private PhoneticEncoder()
    {
    }

    public static String encode(String text)
    {
        String plain = JamalertServiceMainActivity.stripAccents(text.toLowerCase(Locale.ROOT));
        StringBuilder key = new StringBuilder();
        for (String word : plain.trim().split("\\s+"))
        {
            // Only the primary code is kept, cut to the encoder's default maximum of 4 characters.
            String code = encoder.doubleMetaphone(word);
            // An empty or blank text splits into one empty word, which gets no code, so the key is
            // empty; words with no code add no extra space.
            if (code == null || code.length() == 0) continue;
            if (key.length() != 0) key.append(' ');
            key.append(code);
        }
        return key.toString();
    }
}
