/*
 * Covers the book life cycle: crafting a bundled recipe, recipe discovery on join, anvil preview
 * and application, refusals, and recipe removal on reload and disable. Each test subscribes a
 * listener that gathers every Signal on the static SignalBus, so assertions can require exactly
 * one signal of a type. Books are obtained through the givebook console command and taken out of
 * the inventory. Anvil tests go through prepareAnvil first and then takeAnvilResult.
 */
package net.dalrador.craft.enchantbooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalrador.craft.enchantbooks.common.signal.Signal;
import net.dalrador.craft.enchantbooks.common.signal.SignalBus;
import net.dalrador.craft.enchantbooks.common.signal.SignalListener;
import net.dalrador.craft.enchantbooks.enchantments.XmlEnchantment;
import net.dalrador.craft.enchantbooks.signals.EnchantBookCraftedSignal;
import net.dalrador.craft.enchantbooks.signals.EnchantmentAppliedSignal;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandinAnvil;
import standin.StandinPlayer;

class BookRecipeAndAnvilTest extends ServerTestBase {

    /**
     * Gathers every signal published between subscribe and unsubscribe, in arrival order.
     */
    private final List<Signal> signals = new ArrayList<>();
    /**
     * The method reference is kept in a field so that unsubscribe gets the same object that was
     * subscribed; a fresh signals::add would be a different object.
     */
    private final SignalListener listener = signals::add;
    private StandinPlayer player;

    @BeforeEach
    void joinAndListen() {
        SignalBus.subscribe(listener);
        player = server.join("Alex");
    }

    @AfterEach
    void stopListening() {
        // SignalBus is used statically, so without this the listener would outlive the test and
        // keep gathering signals from later tests.
        SignalBus.unsubscribe(listener);
    }

    @Test
    void craftingABundledRecipeGivesTheBookTheAnvilAccepts() {
        XmlEnchantment lifesteal = (XmlEnchantment) plugin.getEnchantmentManager().getEnchantment("lifesteal").get();
        XmlEnchantment.RecipeDefinition recipe = lifesteal.getRecipe().get();
        ItemStack[] matrix = new ItemStack[9];
        for (int row = 0; row < 3; row++) {
            // The 3x3 grid is laid out row by row: slot = row * 3 + col, so row 1, col 2 is slot
            // 5, and each pattern character is mapped to its ingredient material.
            for (int col = 0; col < 3; col++) {
                matrix[row * 3 + col] = new ItemStack(recipe.getIngredients().get(recipe.getPattern().get(row).charAt(col)));
            }
        }

        ItemStack crafted = server.craft(player, matrix);

        assertNotNull(crafted);
        // isSimilar ignores stack size, so this checks that a crafted book has the same type and
        // meta as one given by command.
        assertTrue(crafted.isSimilar(givenBook("lifesteal")), "a crafted book is a given book");
        EnchantBookCraftedSignal signal = only(EnchantBookCraftedSignal.class);
        assertEquals("lifesteal", signal.getEnchantmentKey());
        assertEquals(1, signal.getLevel());
        // A non-null preview with a diamond sword shows the anvil accepts the crafted book.
        assertNotNull(server.prepareAnvil(player, anvil(new ItemStack(Material.DIAMOND_SWORD), crafted)));
    }

    @Test
    void aJoiningPlayerDiscoversEveryBookRecipe() {
        assertEquals(6, plugin.getEnchantmentManager().getXmlEnchantments().size());
        for (XmlEnchantment enchantment : plugin.getEnchantmentManager().getXmlEnchantments()) {
            // Recipe keys are the enchantment key plus "_book" in the plugin's namespace, as built
            // by recipeKey.
            assertTrue(player.hasDiscoveredRecipe(recipeKey(enchantment.getKey())), enchantment.getKey());
        }
    }

    @Test
    void anvilPreviewsThenAppliesAGivenBookAndTheEffectFires() {
        ItemStack relic = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = relic.getItemMeta();
        // An existing lore line is placed on the sword first, to check that applying the book
        // appends to the lore rather than replacing it.
        meta.setLore(List.of("§5Lifesteal relic"));
        relic.setItemMeta(meta);
        StandinAnvil anvil = anvil(relic, givenBook("lifesteal"));
        player.setLevel(30);

        ItemStack preview = server.prepareAnvil(player, anvil);
        assertEquals(1, plugin.getEnchantmentManager().getEnchantmentLevel(preview, "lifesteal"));
        // The preview already holds the enchantment and sets a cost of 10, which the later level
        // check relies on: 30 - 10 = 20.
        assertEquals(10, anvil.getRepairCost());

        server.takeAnvilResult(player, anvil);

        List<ItemStack> swords = Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.DIAMOND_SWORD).toList();
        assertEquals(1, swords.size());
        ItemStack sword = swords.get(0);
        assertEquals(1, plugin.getEnchantmentManager().getEnchantmentLevel(sword, "lifesteal"));
        assertEquals(List.of("§5Lifesteal relic", "§7Lifesteal"), sword.getItemMeta().getLore());
        // Taking the result empties all three anvil slots, both inputs and the output.
        assertNull(anvil.getItem(0));
        assertNull(anvil.getItem(1));
        assertNull(anvil.getItem(2));
        assertEquals(20, player.getLevel());
        assertEquals("lifesteal", only(EnchantmentAppliedSignal.class).getEnchantmentKey());

        player.getInventory().setItemInMainHand(sword);
        player.setHealth(10);
        server.callEvent(new EntityDamageByEntityEvent(player, server.spawnLiving(EntityType.ZOMBIE, 0, 64, 0),
                DamageCause.ENTITY_ATTACK, 4));
        // Only an increase is checked here; the exact healed amount is asserted in
        // XmlEnchantmentTest.
        assertTrue(player.getHealth() > 10, "lifesteal healed the attacker");
    }

    @Test
    void refusedBooksLeaveBothItemsAndSayWhy() {
        ItemStack enchanted = new ItemStack(Material.DIAMOND_SWORD);
        // The enchantment is applied directly so the refusals test only the anvil's checks.
        plugin.getEnchantmentManager().applyEnchantmentToItem(enchanted, "lifesteal", 1);
        player.setLevel(30);
        // The same enchantment again, and another of its category (sustain).
        assertRefused(enchanted, givenBook("lifesteal"), "enchantment-conflict");
        assertRefused(enchanted, givenBook("bloodlust"), "enchantment-category-conflict",
                "§bLifesteal", "Bloodlust");
        // Level 5 is below the cost of 10 seen in the preview test, so the message takes 10 as its
        // argument and no levels are taken.
        player.setLevel(5);
        assertRefused(new ItemStack(Material.DIAMOND_SWORD), givenBook("lifesteal"), "insufficient-level", 10);
        assertEquals(5, player.getLevel());
        // None of the three refusals, nor the givebook commands, published a signal.
        assertTrue(signals.isEmpty());
    }

    @Test
    void anItemTheBookDoesNotApplyToGetsNoResult() {
        StandinAnvil anvil = anvil(new ItemStack(Material.STICK), givenBook("lifesteal"));
        // A stick is not an applicable item, so there is no preview and no cost.
        assertNull(server.prepareAnvil(player, anvil));
        assertEquals(0, anvil.getRepairCost());
    }

    @Test
    void reloadRebuildsTheRecipes() {
        // Deleting the file and reloading must drop that recipe while the others stay registered.
        assertTrue(new File(plugin.getDataFolder(), "enchantments/timber.xml").delete());

        server.dispatchCommand(server.getConsoleSender(), "enchantbooks reload");

        assertNull(server.getRecipe(recipeKey("timber")));
        assertNotNull(server.getRecipe(recipeKey("lifesteal")));
    }

    @Test
    void disablingRemovesTheRecipes() {
        assertNotNull(server.getRecipe(recipeKey("lifesteal")));
        server.disablePlugin(plugin);
        for (String key : List.of("bloodlust", "frostbite", "lifesteal", "swift-edge", "timber", "veinminer")) {
            assertNull(server.getRecipe(recipeKey(key)), key);
        }
    }

    /**
     * Messages are cleared after prepareAnvil, so only what takeAnvilResult sends is compared;
     * both inputs must stay in their slots, and exactly one message, formatted with args, must
     * match.
     */
    private void assertRefused(ItemStack item, ItemStack book, String message, Object... args) {
        StandinAnvil anvil = anvil(item, book);
        server.prepareAnvil(player, anvil);
        player.messages().clear();
        assertFalse(server.takeAnvilResult(player, anvil));
        assertEquals(item, anvil.getItem(0));
        assertEquals(book, anvil.getItem(1));
        assertEquals(List.of(plugin.getEnchantBooksConfig().getMessage(message, args)), player.messages());
    }

    /**
     * The book is removed from its slot before being returned, so the next call finds the newly
     * given book and not an old one.
     */
    private ItemStack givenBook(String key) {
        server.dispatchCommand(server.getConsoleSender(), "enchantbooks givebook Alex " + key);
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == Material.ENCHANTED_BOOK) {
                inventory.setItem(slot, null);
                return item;
            }
        }
        // fail throws, so its generic return value only satisfies the compiler.
        return fail("no book given");
    }

    private StandinAnvil anvil(ItemStack item, ItemStack book) {
        StandinAnvil anvil = server.newAnvil();
        anvil.setItem(0, item);
        anvil.setItem(1, book);
        return anvil;
    }

    private NamespacedKey recipeKey(String enchantmentKey) {
        return new NamespacedKey(plugin, enchantmentKey + "_book");
    }

    /**
     * Fails, naming the type, unless exactly one gathered signal is of that type, and returns it
     * cast.
     */
    private <T extends Signal> T only(Class<T> type) {
        List<Signal> matching = signals.stream().filter(type::isInstance).toList();
        assertEquals(1, matching.size(), type.getSimpleName());
        return type.cast(matching.get(0));
    }
}
