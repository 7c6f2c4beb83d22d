/*
 * Holds one enchantment's settings and triggers and reacts to events by running those triggers.
 * Instances come only from Builder.build, which fills defaults and requires a key. onEvent is the
 * runtime path: each trigger whose event class matches gets a fresh ExecutionContext with the
 * player's main-hand item and runs its actions when its conditions pass. Item checks go to an
 * ItemApplicability, and the optional recipe is a RecipeDefinition.
 */
package net.dalrador.craft.enchantbooks.enchantments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.ItemApplicability;
import net.dalrador.craft.enchantbooks.enchantments.xml.XmlTrigger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * An enchantment defined entirely via XML configuration
 */
public class XmlEnchantment implements Enchantment {
    private final String key;
    private final String displayName;
    private final String description;
    private final String category;
    private final int maxLevel;
    private final boolean enabled;
    private final ItemApplicability applicability;
    private final List<XmlTrigger> triggers;
    private final Map<String, List<String>> materialLists;
    private final RecipeDefinition recipe;
    
    private XmlEnchantment(Builder builder) {
        this.key = builder.key;
        this.displayName = builder.displayName;
        this.description = builder.description;
        this.category = builder.category;
        this.maxLevel = builder.maxLevel;
        this.enabled = builder.enabled;
        this.applicability = builder.applicability;
        // These are the builder's own list and map objects, so using the builder again after
        // build() also changes this instance's triggers and material lists.
        this.triggers = builder.triggers;
        this.materialLists = builder.materialLists;
        this.recipe = builder.recipe;
    }
    
    @Override
    public String getKey() {
        return key;
    }
    
    @Override
    public String getDisplayName() {
        return displayName;
    }
    
    @Override
    public int getMaxLevel() {
        return maxLevel;
    }
    
    @Override
    public boolean canApplyTo(ItemStack item) {
        return applicability.canApplyTo(item);
    }
    
    @Override
    public void onEvent(Player player, Event event, int level) {
        // Triggers run in the order they were added, and every matching one runs, not just the
        // first; a trigger with a null event class never matches.
        for (XmlTrigger trigger : triggers) {
            if (trigger.getEventClass() != null && trigger.getEventClass().isInstance(event)) {
                // The item is read anew for each matching trigger, after the actions of any
                // earlier trigger have run.
                ItemStack item = player.getInventory().getItemInMainHand();
                ExecutionContext context = new ExecutionContext(player, event, level, item, null);
                
                if (trigger.testConditions(context)) {
                    trigger.executeActions(context);
                }
            }
        }
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public String getCategory() {
        return category;
    }
    
    public List<XmlTrigger> getTriggers() {
        return triggers;
    }
    
    public List<String> getMaterialList(String listId) {
        // An unknown id yields a new empty list that is not stored, so adding to it creates no
        // entry.
        return materialLists.getOrDefault(listId, new ArrayList<>());
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public Optional<RecipeDefinition> getRecipe() {
        // Empty when no recipe was set on the builder or null was set.
        return Optional.ofNullable(recipe);
    }

    /**
     * Recipe definition from XML
     */
    public static class RecipeDefinition {
        /**
         * Pattern rows and the material for each pattern character, stored as passed with no
         * checks.
         */
        private final List<String> pattern;
        private final Map<Character, Material> ingredients;

        public RecipeDefinition(List<String> pattern, Map<Character, Material> ingredients) {
            this.pattern = pattern;
            this.ingredients = ingredients;
        }

        public List<String> getPattern() {
            return pattern;
        }

        public Map<Character, Material> getIngredients() {
            return ingredients;
        }
    }
    
    /**
     * Builder for constructing XmlEnchantment instances
     */
    public static class Builder {
        private String key;
        private String displayName;
        /**
         * Defaults for any setter not called: empty description, category "utility", max level 3,
         * enabled, a default ItemApplicability, and no triggers or material lists.
         */
        private String description = "";
        private String category = "utility";
        private int maxLevel = 3;
        private boolean enabled = true;
        private ItemApplicability applicability = new ItemApplicability();
        private List<XmlTrigger> triggers = new ArrayList<>();
        private Map<String, List<String>> materialLists = new HashMap<>();
        private RecipeDefinition recipe;
        
        public Builder key(String key) {
            this.key = key;
            return this;
        }
        
        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder category(String category) {
            this.category = category;
            return this;
        }
        
        public Builder maxLevel(int maxLevel) {
            this.maxLevel = maxLevel;
            return this;
        }
        
        public Builder applicability(ItemApplicability applicability) {
            this.applicability = applicability;
            return this;
        }
        
        public Builder addTrigger(XmlTrigger trigger) {
            this.triggers.add(trigger);
            return this;
        }
        
        /**
         * A repeated id replaces the earlier list.
         */
        public Builder addMaterialList(String id, List<String> materials) {
            this.materialLists.put(id, materials);
            return this;
        }
        
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder recipe(RecipeDefinition recipe) {
            this.recipe = recipe;
            return this;
        }

        public XmlEnchantment build() {
            // Only the key is required: a null or empty key throws IllegalStateException, while a
            // missing display name falls back to the key, so key "x" alone gives display name "x".
            if (key == null || key.isEmpty()) {
                throw new IllegalStateException("Enchantment key is required");
            }
            if (displayName == null) {
                displayName = key;
            }
            return new XmlEnchantment(this);
        }
    }
}
