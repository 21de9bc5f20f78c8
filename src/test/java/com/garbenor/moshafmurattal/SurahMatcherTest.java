/*
 * Checks that file names resolve to surah numbers through Latin or Arabic-Indic digits,
 * diacritized Arabic names, or English names, and to -1 otherwise.
 */
package com.garbenor.moshafmurattal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurahMatcherTest {

    private static int match(String name) {
        return SurahMatcher.surahFor(name, MainActivity.ARABIC_NAMES, MainActivity.ENGLISH_NAMES);
    }

    @Test
    public void matchesNumbersThenArabicThenEnglishNames() {
        assertEquals(2, match("Surah 2 - Al-Baqarah.mp3"));
        // 1446 lies outside 1..114, so the English name decides and gives 2.
        assertEquals(2, match("1446h Al-Baqarah.mp3"));
        assertEquals(114, match("سورة ١١٤.mp3"));
        assertEquals(3, match("سُورَةُ آلِ عِمْرَانَ.mp3"));
        assertEquals(18, match("Al-Kahf.m4a"));
        assertEquals(-1, match("recitation intro.mp3"));
        // 115 exceeds the last surah, so no number is taken.
        assertEquals(-1, match("115.mp3"));
    }
}
