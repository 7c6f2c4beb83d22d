/*
 * Checks three shared helpers against a running test server: the Roman numeral conversion of
 * levels and its fallback, the duration humanizer with its compact and until forms, and the
 * message queue's rate limiter. The queue test uses the plugin and server fields inherited from
 * ServerTestBase. It ticks that server so that sends the limiter held back get a chance to run.
 */
package net.dalrador.craft.enchantbooks.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import net.dalrador.craft.enchantbooks.ServerTestBase;
import net.dalrador.craft.enchantbooks.common.messaging.BasicMessage;
import net.dalrador.craft.enchantbooks.common.messaging.MessageQueue;
import net.dalrador.craft.enchantbooks.common.util.DateTimeHumanizer;
import net.dalrador.craft.enchantbooks.common.util.RomanNumeralUtils;

import org.junit.jupiter.api.Test;

class CommonUtilTest extends ServerTestBase {

    @Test
    void romanNumeralsUseSubtractiveFormsAndFallBackOutsideRange() {
        assertEquals("IV", RomanNumeralUtils.levelToRoman(4));
        assertEquals("IX", RomanNumeralUtils.levelToRoman(9));
        assertEquals("XIV", RomanNumeralUtils.levelToRoman(14));
        assertEquals("MMMCMXCIX", RomanNumeralUtils.levelToRoman(3999));
        assertEquals("III", RomanNumeralUtils.levelToRomanSafe(3, "3"));
        // levelToRomanSafe returns the caller's fallback text where levelToRoman would refuse: for
        // 0, which the strict form rejects with IllegalArgumentException below, and for 4000, one
        // past 3999, the largest value converted here.
        assertEquals("0", RomanNumeralUtils.levelToRomanSafe(0, "0"));
        assertEquals("4000", RomanNumeralUtils.levelToRomanSafe(4000, "4000"));
        assertThrows(IllegalArgumentException.class, () -> RomanNumeralUtils.levelToRoman(0));
    }

    @Test
    void humanizerSkipsZeroUnitsAndNeverFails() {
        Duration dayAndSeconds = Duration.ofDays(1).plusSeconds(5);
        assertEquals("1h 30m", DateTimeHumanizer.humanize(Duration.ofMinutes(90)));
        assertEquals("1d 5s", DateTimeHumanizer.humanize(dayAndSeconds));
        // The compact form drops the seconds in both cases: 1d 2h 5s yields "1d 2h", and 1d 5s
        // yields "1d".
        assertEquals("1d 2h", DateTimeHumanizer.humanizeCompact(dayAndSeconds.plusHours(2)));
        assertEquals("1d", DateTimeHumanizer.humanizeCompact(dayAndSeconds));
        assertEquals("0s", DateTimeHumanizer.humanize(null));
        assertEquals("0s", DateTimeHumanizer.humanizeCompact(Duration.ofSeconds(-5)));
        assertEquals("now", DateTimeHumanizer.humanizeUntil(Instant.now().minusSeconds(60)));
        assertEquals("now", DateTimeHumanizer.humanizeUntil(null));
        // The extra 500 ms keeps the remaining time above 90 minutes by the time humanizeUntil
        // reads the clock, so the result is still "1h 30m" rather than "1h 29m".
        assertEquals("1h 30m", DateTimeHumanizer.humanizeUntil(Instant.now().plus(Duration.ofMinutes(90)).plusMillis(500)));
    }

    @Test
    void messageHeldBackByTheRateLimitIsHandledOnceItRefills() throws Exception {
        // The limiter lets 100 through at once; the next one waits for its refill and is re-queued.
        MessageQueue queue = MessageQueue.create(plugin);
        for (int i = 0; i < 100; i++) {
            queue.sendMessage("default", new BasicMessage("hi"));
        }
        CompletableFuture<Boolean> limited = queue.sendMessage("default", new BasicMessage("hi"));
        // Polls for at most 60 rounds of one tick plus a 50 ms sleep, about 3 s in all, and stops
        // as soon as the held-back future completes; the ticks let the server run the re-queued
        // send.
        for (int i = 0; i < 60 && !limited.isDone(); i++) {
            server.tick();
            Thread.sleep(50);
        }
        assertTrue(limited.isDone());
    }
}
