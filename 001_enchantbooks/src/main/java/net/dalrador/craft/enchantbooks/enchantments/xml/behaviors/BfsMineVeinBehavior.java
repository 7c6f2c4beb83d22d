/*
 * Breaks out the rest of a mined vein when a block-break event reaches execute. It reads
 * level-scaled limits from the parameters and gathers blocks of the broken block's material by a
 * breadth-first search over a cube around each block it finds. It then trims that set and
 * schedules each break on the block's own thread through FoliaSupport. An optional second pass
 * gathers blocks whose names match comma-separated patterns around the vein, and breaks them
 * within the block budget the first pass left. Each scheduled break fires its own BlockBreakEvent,
 * and the shared BREAKING set stops those events from re-entering execute and starting new veins.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.behaviors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.dalrador.craft.enchantbooks.common.util.FoliaSupport;
import net.dalrador.craft.enchantbooks.enchantments.xml.Behavior;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.ScaledValue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.w3c.dom.Element;

public class BfsMineVeinBehavior implements Behavior {

    /** Blocks whose break event this behavior fires itself; those events start no vein of their own. */
    private static final Set<Block> BREAKING = ConcurrentHashMap.newKeySet();

    @Override
    public String getId() {
        return "bfs-mine-vein";
    }

    @Override
    public void configure(Element config) {
        // No configuration needed
    }

    @Override
    public void execute(ExecutionContext context, Map<String, ScaledValue> params) {
        BlockBreakEvent event = context.getEvent(BlockBreakEvent.class);
        // Returning when the block is in BREAKING stops the BlockBreakEvent fired in breakBlocks
        // from starting another vein search. Contexts whose event is not a block break also end
        // here.
        if (event == null || BREAKING.contains(event.getBlock())) return;

        Block startBlock = event.getBlock();
        // The search matches neighbours against exactly this material, read from the event's
        // block.
        Material targetMaterial = startBlock.getType();
        Player player = context.getPlayer();
        int level = context.getLevel();

        // Get parameters
        int maxBlocks = getParamInt(params, "max-blocks", level, 32);
        // This and max-blocks above use their fixed defaults only when the key is missing; a
        // present value is scaled by the enchantment level. The radius is the half-width of the
        // cube checked around each block, so 3 means offsets -3..3 on every axis.
        int searchRadius = getParamInt(params, "search-radius", level, 3);
        boolean breakNaturally = getParamBoolean(params, "break-naturally", true);
        // Without use-tool the tool is null, and breakBlocks then falls back to plain drops or
        // air.
        boolean useTool = getParamBoolean(params, "use-tool", true);

        // Secondary materials support
        String secondaryMaterialsStr = getParamString(params, "secondary-materials", "");

        // Find all connected blocks of the same material
        Set<Block> veinBlocks = findVeinBlocks(startBlock, targetMaterial, maxBlocks, searchRadius);

        // Remove the starting block (it was already broken by the event)
        veinBlocks.remove(startBlock);

        // Limit to max blocks
        if (veinBlocks.size() > maxBlocks) {
            // Keeps the maxBlocks blocks nearest the start when the set is larger.
            veinBlocks = getClosestBlocks(startBlock, veinBlocks, maxBlocks);
        }

        // Get the tool for breaking blocks
        ItemStack tool = useTool ? player.getInventory().getItemInMainHand() : null;
        Plugin plugin = context.getPlugin();

        // Break all blocks in the vein
        breakBlocks(veinBlocks, breakNaturally, tool, plugin, player);

        // Handle secondary materials if specified
        if (!secondaryMaterialsStr.isEmpty()) {
            // Budget left for the second pass. With max-blocks 32 and a 20-block vein (start
            // excluded) up to 12 secondary blocks may break. A vein that used the whole budget
            // leaves 0, and the pass is skipped.
            int remainingBlocks = maxBlocks - veinBlocks.size();
            if (remainingBlocks > 0) {
                Predicate<Material> secondaryMatcher = createMaterialMatcher(secondaryMaterialsStr);
                // The primary blocks are passed so that they count as visited and are never chosen
                // again, whatever their current type.
                Set<Block> secondaryBlocks = findSecondaryBlocks(veinBlocks, startBlock, secondaryMatcher, remainingBlocks, searchRadius);
                breakBlocks(secondaryBlocks, breakNaturally, tool, plugin, player);
            }
        }
    }

    /**
     * Each break is handed to FoliaSupport.runOnBlockThread instead of running inline. Modes:
     * break-naturally with a tool gives tool-aware drops, without a tool it gives plain drops, and
     * false sets air with no drops. Each break first fires a BlockBreakEvent for the player, and a
     * block whose event is cancelled (for example by a protection plug-in) stays.
     */
    private void breakBlocks(Set<Block> blocks, boolean breakNaturally, ItemStack tool, Plugin plugin, Player player) {
        for (Block block : blocks) {
            FoliaSupport.runOnBlockThread(plugin, block, () -> {
                BlockBreakEvent breakEvent = new BlockBreakEvent(block, player);
                // The mark is set before callEvent so that execute ignores this event when
                // listeners receive it. The finally clears it even if a listener throws, so the
                // set does not keep stale blocks.
                BREAKING.add(block);
                try {
                    plugin.getServer().getPluginManager().callEvent(breakEvent);
                } finally {
                    BREAKING.remove(block);
                }
                if (breakEvent.isCancelled()) {
                    return;
                }
                if (breakNaturally && tool != null) {
                    block.breakNaturally(tool);
                } else if (breakNaturally) {
                    block.breakNaturally();
                } else {
                    block.setType(Material.AIR);
                }
            });
        }
    }

    private int getParamInt(Map<String, ScaledValue> params, String key, int level, int defaultValue) {
        ScaledValue sv = params.get(key);
        // A missing key yields the default; otherwise the value is scaled by the level.
        return sv != null ? sv.calculateInt(level) : defaultValue;
    }

    private boolean getParamBoolean(Map<String, ScaledValue> params, String key, boolean defaultValue) {
        ScaledValue sv = params.get(key);
        return sv != null ? sv.asBoolean() : defaultValue;
    }

    private String getParamString(Map<String, ScaledValue> params, String key, String defaultValue) {
        ScaledValue sv = params.get(key);
        return sv != null ? sv.asString() : defaultValue;
    }

    /**
     * Breadth-first search from start. Each polled block joins the result. Then every offset in
     * the (2r+1)^3 - 1 cube around it is checked (342 offsets for radius 3), and unvisited blocks
     * of targetMaterial are queued. Neighbours need not touch, so gaps of up to radius-1 blocks
     * are bridged. The loop stops once the result holds maxBlocks, counting start, and blocks
     * still queued are dropped.
     */
    private Set<Block> findVeinBlocks(Block start, Material targetMaterial, int maxBlocks, int searchRadius) {
        Set<Block> visited = new HashSet<>();
        Queue<Block> queue = new LinkedList<>();
        Set<Block> veinBlocks = new HashSet<>();

        queue.add(start);
        // Marking start as visited up front keeps it from being queued again as a neighbour of its
        // own neighbours.
        visited.add(start);

        while (!queue.isEmpty() && veinBlocks.size() < maxBlocks) {
            Block current = queue.poll();
            veinBlocks.add(current);

            // Check all neighbors within search radius
            for (int dx = -searchRadius; dx <= searchRadius; dx++) {
                for (int dy = -searchRadius; dy <= searchRadius; dy++) {
                    for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        Block neighbor = current.getRelative(dx, dy, dz);
                        if (!visited.contains(neighbor) && neighbor.getType() == targetMaterial) {
                            visited.add(neighbor);
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        return veinBlocks;
    }

    private Set<Block> getClosestBlocks(Block start, Set<Block> blocks, int maxCount) {
        // Orders by squared distance to start, which ranks the same as true distance without a
        // square root, and keeps the first maxCount. Blocks at equal distance arrive in HashSet
        // order, so which of them survive a cut is not fixed.
        return blocks.stream()
            .sorted(Comparator.comparingDouble(b -> b.getLocation().distanceSquared(start.getLocation())))
            .limit(maxCount)
            .collect(Collectors.toSet());
    }

    /**
     * Builds one predicate from a comma-separated list that is true when any piece matches. A
     * piece containing '*' becomes a whole-name regex; any other piece is resolved as a material
     * name. An empty list gives a predicate that is always false.
     */
    private Predicate<Material> createMaterialMatcher(String materialPatterns) {
        String[] patterns = materialPatterns.split(",");
        List<Predicate<Material>> matchers = new ArrayList<>();

        for (String pattern : patterns) {
            pattern = pattern.trim();
            // Skips empty pieces left by ",," or a trailing comma.
            if (pattern.isEmpty()) continue;

            if (pattern.contains("*")) {
                // Wildcard matching
                String regex = "^" + pattern.replace("*", ".*") + "$";
                Pattern p = Pattern.compile(regex);
                matchers.add(mat -> p.matcher(mat.name()).matches());
            } else {
                // Exact match
                Material exactMat = Material.matchMaterial(pattern);
                // Names that Material.matchMaterial cannot resolve are dropped, and the rest of
                // the list stays in effect.
                if (exactMat != null) {
                    matchers.add(mat -> mat == exactMat);
                }
            }
        }

        return mat -> matchers.stream().anyMatch(m -> m.test(mat));
    }

    /**
     * Seeds a queue from the cube around every primary block and around origin. It then runs the
     * same radius-based breadth-first search as findVeinBlocks, using matcher in place of one
     * material, and stops at maxBlocks results.
     */
    private Set<Block> findSecondaryBlocks(Set<Block> primaryBlocks, Block origin, Predicate<Material> matcher, int maxBlocks, int searchRadius) {
        // The visited set is pre-filled with the vein and origin, so none of them can be queued as
        // secondary blocks.
        Set<Block> visited = new HashSet<>(primaryBlocks);
        visited.add(origin);

        Queue<Block> queue = new LinkedList<>();
        Set<Block> secondaryBlocks = new HashSet<>();

        // Start from blocks adjacent to primary vein
        for (Block primaryBlock : primaryBlocks) {
            for (int dx = -searchRadius; dx <= searchRadius; dx++) {
                for (int dy = -searchRadius; dy <= searchRadius; dy++) {
                    for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        Block neighbor = primaryBlock.getRelative(dx, dy, dz);
                        if (!visited.contains(neighbor) && matcher.test(neighbor.getType())) {
                            visited.add(neighbor);
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        // Also search from origin
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dy = -searchRadius; dy <= searchRadius; dy++) {
                for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;

                    Block neighbor = origin.getRelative(dx, dy, dz);
                    if (!visited.contains(neighbor) && matcher.test(neighbor.getType())) {
                        visited.add(neighbor);
                        queue.add(neighbor);
                    }
                }
            }
        }

        // BFS through secondary blocks
        while (!queue.isEmpty() && secondaryBlocks.size() < maxBlocks) {
            // A block counts toward the cap as soon as it is polled, so the result never exceeds
            // maxBlocks.
            Block current = queue.poll();
            secondaryBlocks.add(current);

            for (int dx = -searchRadius; dx <= searchRadius; dx++) {
                for (int dy = -searchRadius; dy <= searchRadius; dy++) {
                    for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;

                        Block neighbor = current.getRelative(dx, dy, dz);
                        if (!visited.contains(neighbor) && matcher.test(neighbor.getType())) {
                            visited.add(neighbor);
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        return secondaryBlocks;
    }
}
