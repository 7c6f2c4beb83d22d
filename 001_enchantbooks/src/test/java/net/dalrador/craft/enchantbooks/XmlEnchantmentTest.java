/*
 * Fires each bundled enchantment by sending Bukkit events through the server's plugin manager to a
 * player holding an item enchanted at level 2, then checks health, potion effects, sounds and
 * block changes. holding and hitZombie set up the holder and the damage event shared by the combat
 * tests, and assertVeinMined builds a three-block column with a separated block and a neighbouring
 * block of another material. The last test writes its own XML files and reloads, to check file
 * order, skipping of broken and disabled files, and warnings.
 */
package net.dalrador.craft.enchantbooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.dalrador.craft.enchantbooks.common.util.RegistryUtils;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandinLivingEntity;
import standin.StandinPlayer;

/** The bundled enchantments fire through the plug-in's listener, and the loader's rules. */
class XmlEnchantmentTest extends ServerTestBase {

    /**
     * The enchantment must apply at level 2 before the item is put in the main hand, and the exact
     * values asserted below are those for level 2.
     */
    private StandinPlayer holding(Material material, String enchantment) {
        StandinPlayer player = server.join("Steve");
        ItemStack item = new ItemStack(material);
        assertTrue(plugin.getEnchantmentManager().applyEnchantmentToItem(item, enchantment, 2));
        player.getInventory().setItemInMainHand(item);
        return player;
    }

    private StandinLivingEntity hitZombie(StandinPlayer player) {
        StandinLivingEntity zombie = server.spawnLiving(EntityType.ZOMBIE, 1, 64, 0);
        // Damage 4 from an attack is sent through the plugin manager, so the plugin's registered
        // listener handles it.
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(player, zombie, DamageCause.ENTITY_ATTACK, 4));
        return zombie;
    }

    @Test
    void lifestealHealsTheAttacker() {
        StandinPlayer player = holding(Material.DIAMOND_SWORD, "lifesteal");
        player.setHealth(10);
        hitZombie(player);
        // At level 2 the attacker goes from 10 to exactly 12.
        assertEquals(12.0, player.getHealth());
    }

    @Test
    void frostbiteSlowsTheVictim() {
        StandinLivingEntity zombie = hitZombie(holding(Material.IRON_SWORD, "frostbite"));
        assertEquals(1, zombie.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
    }

    @Test
    void swiftEdgeSpeedsTheAttackerOncePerCooldown() {
        StandinPlayer player = holding(Material.IRON_AXE, "swift-edge");
        hitZombie(player);
        assertEquals(80, player.getPotionEffect(PotionEffectType.SPEED).getDuration());
        // The effect is removed after the first hit, so its absence after the second hit shows the
        // action did not run again within the cooldown.
        player.removePotionEffect(PotionEffectType.SPEED);
        hitZombie(player);
        assertFalse(player.hasPotionEffect(PotionEffectType.SPEED));
    }

    @Test
    void bloodlustRewardsAKill() {
        StandinPlayer player = holding(Material.DIAMOND_SWORD, "bloodlust");
        player.setHealth(10);
        StandinLivingEntity zombie = server.spawnLiving(EntityType.ZOMBIE, 1, 64, 0);
        // The killer is set before the death event is sent, and the drops list is empty.
        zombie.setKiller(player);
        server.getPluginManager().callEvent(new EntityDeathEvent(zombie, new ArrayList<>()));
        assertTrue(player.hasPotionEffect(PotionEffectType.STRENGTH));
        assertEquals(13.0, player.getHealth());
        assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), player.sounds());
    }

    @Test
    void soundsResolveByKeyOrEnumNameThoughTheirPathHoldsAnUnderscore() {
        for (String name : List.of("entity.experience_orb.pickup", "ENTITY_EXPERIENCE_ORB_PICKUP")) {
            assertEquals(Optional.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), RegistryUtils.resolveSound(name), name);
        }
    }

    @Test
    void veinminerMinesTheVein() {
        assertVeinMined(Material.IRON_PICKAXE, "veinminer", Material.IRON_ORE);
    }

    @Test
    void veinminerLeavesABlockWhoseBreakAProtectionCancels() {
        StandinPlayer player = holding(Material.IRON_PICKAXE, "veinminer");
        // Three ore blocks are stacked at y = 60 to 62, and the added listener cancels the break
        // of the top one.
        for (int y = 60; y < 63; y++) server.getBlockAt(0, y, 0).setType(Material.IRON_ORE);
        Block claimed = server.getBlockAt(0, 62, 0);
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent event) {
                if (event.getBlock().equals(claimed)) event.setCancelled(true);
            }
        }, plugin);
        assertTrue(server.breakBlock(player, server.getBlockAt(0, 60, 0)));
        // The checks come after a server tick, so they do not depend on the extra blocks being
        // removed inside the break call itself.
        server.tick();
        assertEquals(Material.AIR, server.getBlockAt(0, 61, 0).getType());
        assertEquals(Material.IRON_ORE, claimed.getType());
    }

    @Test
    void timberFellsTheTree() {
        assertVeinMined(Material.IRON_AXE, "timber", Material.OAK_LOG);
    }

    /** A column of three blocks beside one block apart: breaking the bottom takes the column only. */
    private void assertVeinMined(Material tool, String enchantment, Material vein) {
        StandinPlayer player = holding(tool, enchantment);
        // The empty block at y = 63 separates the block at y = 64 from the column, and the stone
        // beside the base is a different material, so both must stay.
        for (int y = 60; y < 63; y++) server.getBlockAt(0, y, 0).setType(vein);
        Block apart = server.getBlockAt(0, 64, 0);
        apart.setType(vein);
        Block stone = server.getBlockAt(1, 60, 0);
        stone.setType(Material.STONE);
        assertTrue(server.breakBlock(player, server.getBlockAt(0, 60, 0)));
        server.tick();
        for (int y = 60; y < 63; y++) assertEquals(Material.AIR, server.getBlockAt(0, y, 0).getType());
        assertEquals(vein, apart.getType());
        assertEquals(Material.STONE, stone.getType());
    }

    @Test
    void loaderReadsFilesInNameOrderSkippingBadAndDisabledOnes() throws Exception {
        List<String> warnings = new ArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        File dir = new File(plugin.getDataFolder(), "enchantments");
        // The unknown condition id does not fail a.xml; it only logs a warning naming the id.
        String trigger = "<triggers><trigger event='block-break'><conditions><condition id='no-such-condition'/>"
                + "</conditions><actions><action id='heal'/></actions></trigger></triggers>";
        Files.writeString(new File(dir, "a.xml").toPath(), "<enchantment key='dup'><display-name>First</display-name>"
                + trigger + "</enchantment>");
        Files.writeString(new File(dir, "b.xml").toPath(), "<enchantment key='dup'><display-name>Second</display-name></enchantment>");
        // The unclosed element makes c.xml unparsable, and d.xml is disabled; e.xml holds only a
        // key.
        Files.writeString(new File(dir, "c.xml").toPath(), "<enchantment key='broken'>");
        Files.writeString(new File(dir, "d.xml").toPath(), "<enchantment key='off' enabled='false'/>");
        Files.writeString(new File(dir, "e.xml").toPath(), "<enchantment key='late'/>");

        plugin.reloadXmlEnchantments();

        var manager = plugin.getEnchantmentManager();
        // a.xml and b.xml share the key "dup", and the earlier file's definition is expected to
        // win.
        assertEquals("First", manager.getEnchantment("dup").orElseThrow().getDisplayName());
        assertTrue(manager.hasEnchantment("late") && manager.hasEnchantment("timber"));
        assertFalse(manager.hasEnchantment("broken") || manager.hasEnchantment("off"));
        // Eight is the six bundled enchantments plus "dup" and "late"; the broken and disabled
        // files add nothing, and b.xml adds no second key.
        assertEquals(8, manager.getAllEnchantmentKeys().size());
        assertTrue(warnings.stream().anyMatch(w -> w.contains("no-such-condition")));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("c.xml")));
    }
}
