/*
 * Decides whether the block in a block-break event belongs to a material list. The exact set
 * filled through addMaterial is checked first, then the glob patterns filled through addPattern,
 * each matched against the whole material name. configure only records the list id, so materials
 * or patterns must be added before test can return true.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.w3c.dom.Element;

/**
 * Condition that checks if the block being affected is in a list of materials.
 * Materials and patterns are added through addMaterial and addPattern.
 */
public class BlockMaterialInListCondition implements Condition {
    private String listId;
    private final Set<Material> materials = new HashSet<>();
    private final Set<Pattern> patterns = new HashSet<>();

    @Override
    public String getId() {
        return "block-material-in-list";
    }

    @Override
    public void configure(Element config) {
        this.listId = config.getAttribute("list-id");
    }

    public void addMaterial(Material material) {
        this.materials.add(material);
    }

    public void addPattern(String pattern) {
        // Convert glob pattern to regex
        String regex = pattern.replace(".", "\\.").replace("*", ".*");
        this.patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
    }

    public String getListId() {
        return listId;
    }

    @Override
    public boolean test(ExecutionContext context) {
        BlockBreakEvent event = context.getEvent(BlockBreakEvent.class);
        // Contexts without a block-break event never match.
        if (event == null) return false;

        Block block = event.getBlock();
        Material blockType = block.getType();

        // Check exact material matches
        if (materials.contains(blockType)) {
            return true;
        }

        // Check pattern matches
        String materialName = blockType.name();
        for (Pattern pattern : patterns) {
            // matches() needs the whole name to fit, so "*_log" does not accept OAK_LOGS.
            if (pattern.matcher(materialName).matches()) {
                return true;
            }
        }

        return false;
    }
}
