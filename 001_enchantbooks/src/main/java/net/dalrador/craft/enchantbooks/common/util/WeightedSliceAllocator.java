/*
 * Splits a pool of seconds among participants in proportion to their positive ticket counts. The
 * pool is total tickets times secondsPerTicket, clamped to the optional global minimum and then
 * maximum; a lone participant gets the whole pool, limited only by the per-player cap. With a
 * per-player minimum, each participant is first given that minimum if the pool covers everyone,
 * otherwise every participant gets just the minimum rounded up to the unit and the method returns
 * at once. The rest is shared by ticket weight, with shares re-split while anyone exceeds the cap,
 * then turned into whole rounding units by largest remainder, and the result is ordered by UUID
 * string.
 */
package net.dalrador.craft.enchantbooks.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Generic weighted slice allocator.
 *
 * Features (driven by AllocOptions):
 * - Minimum guaranteed seconds per participant
 * - Global floor/ceiling analog (globalPoolMinSeconds / globalPoolMaxSeconds)
 * - Per-participant cap
 * - Per-ticket seconds ratio
 * - Iterative cap redistribution
 * - Largest remainder rounding with stable deterministic ordering
 */
public final class WeightedSliceAllocator {
    private WeightedSliceAllocator() {}

    public static Map<UUID, Integer> allocateSeconds(Map<UUID, Integer> ticketsByPlayer, AllocOptions options) {
        Objects.requireNonNull(ticketsByPlayer, "ticketsByPlayer");
        Objects.requireNonNull(options, "options");

        // Drops null, zero and negative ticket counts; the LinkedHashMap keeps the input order for
        // the proportional passes.
        Map<UUID, Integer> tickets = ticketsByPlayer.entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue() > 0)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, LinkedHashMap::new));

        if (tickets.isEmpty()) return Collections.emptyMap();

        long totalTickets = tickets.values().stream().mapToLong(Integer::longValue).sum();
        if (totalTickets <= 0) return Collections.emptyMap();

        // The minimum is applied before the maximum, so the maximum wins if they conflict.
        // Example: 10 tickets at 6 seconds gives 60, and globalPoolMaxSeconds 50 lowers it to 50.
        long pool = totalTickets * options.secondsPerTicket;
        if (options.globalPoolMinSeconds != null) pool = Math.max(pool, options.globalPoolMinSeconds);
        if (options.globalPoolMaxSeconds != null) pool = Math.min(pool, options.globalPoolMaxSeconds);

        int playersCount = tickets.size();
        // This path ignores the per-player minimum and the rounding unit; Math.toIntExact throws
        // ArithmeticException if the pool is beyond int range.
        if (playersCount == 1) {
            UUID only = tickets.keySet().iterator().next();
            int seconds = Math.toIntExact(pool);
            if (options.maxPerPlayerSeconds != null) {
                seconds = Math.min(seconds, options.maxPerPlayerSeconds);
            }
            Map<UUID, Integer> single = new LinkedHashMap<>();
            single.put(only, seconds);
            return single;
        }

        Map<UUID, Double> allocated = new LinkedHashMap<>();
        tickets.keySet().forEach(id -> allocated.put(id, 0.0));
        double remainingPool = pool;

        if (options.minPerPlayerSeconds != null) {
            long required = (long) options.minPerPlayerSeconds * playersCount;
            // When the minimums don't fit, the pool is ignored: each participant gets the minimum,
            // capped by the maximum and rounded up to the unit. Example: minimum 25 and unit 10
            // give 30 each, so the total can exceed the pool.
            if (pool < required) {
                int unit = Math.max(1, options.roundingUnitSeconds);
                Map<UUID, Integer> immediate = new LinkedHashMap<>();
                for (UUID id : tickets.keySet()) {
                    int s = options.minPerPlayerSeconds;
                    if (options.maxPerPlayerSeconds != null && s > options.maxPerPlayerSeconds) {
                        s = options.maxPerPlayerSeconds;
                    }
                    int units = (int) ((s + unit - 1L) / unit);
                    immediate.put(id, units * unit);
                }
                return immediate;
            } else {
                tickets.keySet().forEach(id -> allocated.put(id, (double) options.minPerPlayerSeconds));
                remainingPool = pool - required;
            }
        }

        Set<UUID> capped = new HashSet<>();
        boolean changed;
        // Each pass splits remainingPool among uncapped participants by tickets; anyone pushed
        // over the cap is pinned to it and left out of later passes. Example: pool 100, tickets
        // A=3, B=1, cap 60: A's tentative 75 becomes 60, B gets 25, then the next pass gives B the
        // remaining 15 for 40.
        do {
            changed = false;
            long sumTicketsEligible = tickets.entrySet().stream()
                    .filter(e -> !capped.contains(e.getKey()))
                    .mapToLong(Map.Entry::getValue)
                    .sum();
            // Stops once everyone is capped or nothing is left to share.
            if (sumTicketsEligible <= 0 || remainingPool <= 0) break;

            for (Map.Entry<UUID, Integer> entry : tickets.entrySet()) {
                UUID id = entry.getKey();
                if (capped.contains(id)) continue;
                double share = remainingPool * entry.getValue() / sumTicketsEligible;
                double tentative = allocated.get(id) + share;
                if (options.maxPerPlayerSeconds != null && tentative > options.maxPerPlayerSeconds) {
                    allocated.put(id, (double) options.maxPerPlayerSeconds);
                    capped.add(id);
                    changed = true;
                } else {
                    allocated.put(id, tentative);
                }
            }
            double sumAllocated = allocated.values().stream().mapToDouble(Double::doubleValue).sum();
            remainingPool = pool - sumAllocated;
        } while (changed);

        int unit = Math.max(1, options.roundingUnitSeconds);
        // Units come from the whole pool, not from the allocated sum, so seconds left unspent by
        // capping are still handed out below, within each participant's cap.
        long totalUnits = pool / unit;
        Map<UUID, Long> floorUnits = new LinkedHashMap<>();
        Map<UUID, Double> remainders = new LinkedHashMap<>();
        long sumFloor = 0L;
        for (Map.Entry<UUID, Double> e : allocated.entrySet()) {
            double rawUnits = e.getValue() / unit;
            long f = (long) Math.floor(rawUnits);
            floorUnits.put(e.getKey(), f);
            remainders.put(e.getKey(), rawUnits - f);
            sumFloor += f;
        }
        long unitsLeft = totalUnits - sumFloor;

        // Sorting by UUID string makes the output order and tie-breaks independent of the input
        // map's order.
        List<UUID> ordered = new ArrayList<>(allocated.keySet());
        ordered.sort(Comparator.comparing(UUID::toString));

        List<UUID> remainderOrder = new ArrayList<>(ordered);
        // Largest fractional remainder gets the next unit first; equal remainders fall back to
        // UUID string order.
        remainderOrder.sort((u1, u2) -> {
            int cmp = Double.compare(remainders.get(u2), remainders.get(u1));
            if (cmp != 0) return cmp;
            return u1.toString().compareTo(u2.toString());
        });

        Map<UUID, Long> maxUnits = new HashMap<>();
        for (UUID id : ordered) {
            if (options.maxPerPlayerSeconds != null) {
                // The cap in units is rounded down, e.g. a maximum of 95 with unit 10 allows 9
                // units.
                maxUnits.put(id, (long) options.maxPerPlayerSeconds / unit);
            } else {
                maxUnits.put(id, Long.MAX_VALUE);
            }
        }

        // Hands out one unit per participant per round in remainder order; a round where everyone
        // is at the cap gives nothing and ends the loop, so leftover units stay unassigned.
        while (unitsLeft > 0) {
            boolean gaveOne = false;
            for (UUID id : remainderOrder) {
                if (unitsLeft <= 0) break;
                long current = floorUnits.get(id);
                long cap = maxUnits.getOrDefault(id, Long.MAX_VALUE);
                if (current + 1 > cap) continue;
                floorUnits.put(id, current + 1);
                unitsLeft--;
                gaveOne = true;
                if (unitsLeft <= 0) break;
            }
            if (!gaveOne) break;
        }

        Map<UUID, Integer> result = new LinkedHashMap<>();
        for (UUID id : ordered) {
            long units = floorUnits.get(id);
            int seconds = Math.toIntExact(units * unit);
            if (options.maxPerPlayerSeconds != null && seconds > options.maxPerPlayerSeconds) {
                seconds = options.maxPerPlayerSeconds;
            }
            result.put(id, seconds);
        }
        return result;
    }
}
