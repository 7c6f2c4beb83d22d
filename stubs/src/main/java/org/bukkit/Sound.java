// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit;

/** Sounds, with their Minecraft keys. */
public enum Sound implements Keyed {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_ENCHANTMENT_TABLE_USE("block.enchantment_table.use"),
    BLOCK_FIRE_AMBIENT("block.fire.ambient"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_POWDER_SNOW_STEP("block.powder_snow.step"),
    BLOCK_STONE_BREAK("block.stone.break"),
    BLOCK_WOOD_BREAK("block.wood.break"),
    ENTITY_BLAZE_SHOOT("entity.blaze.shoot"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_GENERIC_DRINK("entity.generic.drink"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PLAYER_ATTACK_CRIT("entity.player.attack.crit"),
    ENTITY_PLAYER_ATTACK_STRONG("entity.player.attack.strong"),
    ENTITY_PLAYER_ATTACK_SWEEP("entity.player.attack.sweep"),
    ENTITY_PLAYER_HURT_FREEZE("entity.player.hurt_freeze"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VEX_CHARGE("entity.vex.charge"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_WARDEN_HEARTBEAT("entity.warden.heartbeat"),
    ENTITY_WITHER_SHOOT("entity.wither.shoot"),
    ENTITY_ZOMBIE_VILLAGER_CURE("entity.zombie_villager.cure"),
    ITEM_TOTEM_USE("item.totem.use"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    /**
     * Only these sounds exist here, so Registry.SOUNDS gives null for every other sound key a real
     * server would resolve.
     */
    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
