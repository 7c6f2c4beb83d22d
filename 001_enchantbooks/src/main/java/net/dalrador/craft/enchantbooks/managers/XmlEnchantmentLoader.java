/*
 * Turns each XML file of a directory into an XmlEnchantment by parsing it with the JDK DOM parser
 * and feeding an XmlEnchantment.Builder. loadFromDirectory lists and sorts the files and calls
 * load on each one, catching whatever it throws so that one bad file does not stop the rest. load
 * reads the plain fields, the applicable items, the material lists, the recipe and the triggers,
 * in that order, and the triggers must come after the lists. trigger builds each XmlTrigger from
 * the two registries and fills list-based conditions from the lists load collected. children and
 * childText are the DOM helpers that every read goes through.
 */
package net.dalrador.craft.enchantbooks.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dalrador.craft.enchantbooks.EnchantBooks;
import net.dalrador.craft.enchantbooks.enchantments.XmlEnchantment;
import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ActionRegistry;
import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ConditionRegistry;
import net.dalrador.craft.enchantbooks.enchantments.xml.ItemApplicability;
import net.dalrador.craft.enchantbooks.enchantments.xml.XmlTrigger;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.BlockMaterialInListCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.CooldownCondition;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads enchantment definitions from the XML files of a directory.
 *
 * <pre>
 * {@code
 * <enchantment key="lifesteal" enabled="true">
 *     <display-name>Lifesteal</display-name>
 *     <description>...</description>
 *     <category>weapon</category>
 *     <max-level>3</max-level>
 *     <applicable-items><group>weapons</group><material>TRIDENT</material><pattern>*_SWORD</pattern></applicable-items>
 *     <material-lists><list id="ores"><material>IRON_ORE</material><pattern>*_ORE</pattern></list></material-lists>
 *     <recipe><row>ABA</row><ingredient char="A" material="DIAMOND"/></recipe>
 *     <triggers>
 *         <trigger event="entity-damage-by-entity">
 *             <conditions><condition id="player-is-attacker"/></conditions>
 *             <actions><action id="heal"><amount>1</amount></action></actions>
 *         </trigger>
 *     </triggers>
 * </enchantment>
 * }
 * </pre>
 */
public class XmlEnchantmentLoader {

    /**
     * The trigger event names, one for each event type DynamicEffectListener dispatches.
     */
    private static final Map<String, Class<? extends Event>> EVENTS = Map.of(
            "entity-damage-by-entity", EntityDamageByEntityEvent.class,
            "entity-death", EntityDeathEvent.class,
            "block-break", BlockBreakEvent.class);

    /**
     * Used here only for its logger, which records skipped files, disabled enchantments and
     * unknown ids.
     */
    private final EnchantBooks plugin;
    /**
     * Asked for a Condition by the id attribute of each condition element; a null answer is logged
     * and that condition is dropped.
     */
    private final ConditionRegistry conditionRegistry;
    /**
     * Asked for an Action by the id attribute of each action element; a null answer is logged and
     * that action is dropped.
     */
    private final ActionRegistry actionRegistry;

    public XmlEnchantmentLoader(EnchantBooks plugin, ConditionRegistry conditionRegistry, ActionRegistry actionRegistry) {
        this.plugin = plugin;
        this.conditionRegistry = conditionRegistry;
        this.actionRegistry = actionRegistry;
    }

    /**
     * Loads every *.xml file of the directory in name order. A file that fails is logged and
     * skipped; disabled enchantments are left out. Never null.
     */
    public List<XmlEnchantment> loadFromDirectory(File directory) {
        List<XmlEnchantment> result = new ArrayList<>();
        // The filter compares in lower case, so "Lifesteal.XML" is read too; listFiles returns
        // null when the path is not a readable directory, which is why null is checked before
        // sorting.
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
        if (files == null) {
            return result;
        }
        // File ordering compares the path names, and all files share a directory, so "a.xml" comes
        // before "b.xml"; the result list keeps this order.
        Arrays.sort(files);
        for (File file : files) {
            // Any exception from load drops the whole file, not just the bad element: a parse
            // error, a non-numeric max-level, an unknown material name or an empty ingredient char
            // all end up in this catch block.
            try {
                XmlEnchantment enchantment = load(file);
                // The disabled check runs after a full load, so a disabled file with a bad
                // material still fails and is logged as a failure, not as skipped.
                if (enchantment.isEnabled()) {
                    result.add(enchantment);
                } else {
                    plugin.getLogger().info("Skipping disabled enchantment: " + enchantment.getKey());
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load enchantment file " + file.getName() + ": " + e.getMessage());
            }
        }
        return result;
    }

    private XmlEnchantment load(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        // getAttribute returns an empty string, not null, when the attribute is absent, so a
        // missing key does not throw here.
        String key = root.getAttribute("key");
        // An absent enabled attribute reads as empty and counts as enabled; only "false" in any
        // letter case, after trimming, disables, for example " FALSE ".
        XmlEnchantment.Builder builder = new XmlEnchantment.Builder()
                .key(key)
                .enabled(!"false".equalsIgnoreCase(root.getAttribute("enabled").trim()));

        // childText gives the trimmed text of the first direct child or null; on null the builder
        // setter is not called, so the builder keeps whatever it holds by default.
        String displayName = childText(root, "display-name");
        if (displayName != null) builder.displayName(displayName);
        String description = childText(root, "description");
        if (description != null) builder.description(description);
        String category = childText(root, "category");
        if (category != null) builder.category(category);
        String maxLevel = childText(root, "max-level");
        // parseInt on the trimmed text throws NumberFormatException for text such as "three",
        // which fails the whole file.
        if (maxLevel != null) builder.maxLevel(Integer.parseInt(maxLevel));

        // Every applicable-items element feeds the same ItemApplicability, so two such blocks
        // merge instead of the second replacing the first.
        ItemApplicability applicability = new ItemApplicability();
        for (Element items : children(root, "applicable-items")) {
            for (Element group : children(items, "group")) applicability.addItemGroup(group.getTextContent().trim());
            // Groups and patterns are stored as text, but materials are resolved now, so a
            // misspelled material name fails the file while a misspelled pattern does not.
            for (Element material : children(items, "material")) applicability.addMaterial(material(material.getTextContent()));
            for (Element pattern : children(items, "pattern")) applicability.addPattern(pattern.getTextContent().trim());
        }
        builder.applicability(applicability);

        // Lists are read before the triggers, whose conditions are filled from them.
        Map<String, List<String>> materialLists = new LinkedHashMap<>();
        // List entries stay raw trimmed strings here and are resolved only when a condition uses
        // them in trigger; if an id appears twice, the later list replaces the earlier one in the
        // local map.
        for (Element lists : children(root, "material-lists")) {
            for (Element list : children(lists, "list")) {
                List<String> entries = new ArrayList<>();
                // Taking all element children and filtering by tag keeps material and pattern
                // entries in their document order, whereas two separate tag queries would group
                // them.
                for (Element entry : children(list, null)) {
                    if (entry.getTagName().equals("material") || entry.getTagName().equals("pattern")) {
                        entries.add(entry.getTextContent().trim());
                    }
                }
                materialLists.put(list.getAttribute("id"), entries);
                builder.addMaterialList(list.getAttribute("id"), entries);
            }
        }

        // Rows are not trimmed, unlike every other text read here, so any whitespace inside a row
        // element becomes part of the row's characters.
        for (Element recipe : children(root, "recipe")) {
            List<String> rows = new ArrayList<>();
            for (Element row : children(recipe, "row")) rows.add(row.getTextContent());
            Map<Character, Material> ingredients = new LinkedHashMap<>();
            for (Element ingredient : children(recipe, "ingredient")) {
                // Only the first character of char is used, an empty char attribute throws and
                // fails the file, and a repeated char replaces the earlier ingredient.
                ingredients.put(ingredient.getAttribute("char").charAt(0), material(ingredient.getAttribute("material")));
            }
            builder.recipe(new XmlEnchantment.RecipeDefinition(rows, ingredients));
        }

        for (Element triggers : children(root, "triggers")) {
            for (Element triggerElement : children(triggers, "trigger")) {
                String eventName = triggerElement.getAttribute("event");
                // The lookup is exact and case-sensitive; an unknown event name skips only that
                // trigger, and the file still loads.
                Class<? extends Event> eventClass = EVENTS.get(eventName);
                if (eventClass == null) {
                    plugin.getLogger().warning("Unknown trigger event '" + eventName + "' in " + file.getName());
                    continue;
                }
                // The key is passed down so cooldown conditions can be tied to this enchantment.
                builder.addTrigger(trigger(key, eventClass, triggerElement, materialLists, file));
            }
        }
        return builder.build();
    }

    private XmlTrigger trigger(String key, Class<? extends Event> eventClass, Element element,
                               Map<String, List<String>> materialLists, File file) {
        XmlTrigger trigger = new XmlTrigger(eventClass);
        // Conditions and then actions are added in document order.
        for (Element conditions : children(element, "conditions")) {
            for (Element conditionElement : children(conditions, "condition")) {
                String id = conditionElement.getAttribute("id");
                Condition condition = conditionRegistry.create(id);
                // An unknown condition is left out rather than failing the file, so the trigger
                // runs with fewer checks than the file lists.
                if (condition == null) {
                    plugin.getLogger().warning("Unknown condition '" + id + "' in " + file.getName());
                    continue;
                }
                // configure gets the element itself, so each condition reads its own attributes
                // and children.
                condition.configure(conditionElement);
                // The key is set after configure, so configure cannot use it.
                if (condition instanceof CooldownCondition cooldown) {
                    cooldown.setEnchantmentKey(key);
                }
                // getListId is read after configure; an id with no matching list yields an empty
                // list, and the condition then gets no entries.
                if (condition instanceof BlockMaterialInListCondition inList) {
                    for (String entry : materialLists.getOrDefault(inList.getListId(), List.of())) {
                        // Which tag an entry came from is not kept: any entry containing "*"
                        // becomes a pattern, e.g. "*_ORE", and any other entry, e.g. "IRON_ORE",
                        // is resolved as a material whose failure propagates out of load and drops
                        // the file.
                        if (entry.contains("*")) {
                            inList.addPattern(entry);
                        } else {
                            inList.addMaterial(material(entry));
                        }
                    }
                }
                trigger.addCondition(condition);
            }
        }
        for (Element actions : children(element, "actions")) {
            for (Element actionElement : children(actions, "action")) {
                String id = actionElement.getAttribute("id");
                Action action = actionRegistry.create(id);
                if (action == null) {
                    plugin.getLogger().warning("Unknown action '" + id + "' in " + file.getName());
                    continue;
                }
                // Unlike conditions, actions get no enchantment key or material list after
                // configure.
                action.configure(actionElement);
                trigger.addAction(action);
            }
        }
        return trigger;
    }

    private static Material material(String name) {
        // matchMaterial also accepts letter-case variants such as "iron_ore"; surrounding
        // whitespace is trimmed first, and the error message shows the trimmed name.
        Material material = Material.matchMaterial(name.trim());
        if (material == null) {
            throw new IllegalArgumentException("Unknown material '" + name.trim() + "'");
        }
        return material;
    }

    /**
     * The direct child elements with the given tag name (any name when null).
     */
    private static List<Element> children(Element parent, String tagName) {
        // Only direct children are collected, unlike getElementsByTagName, which also returns
        // deeper descendants; text and comment nodes are skipped.
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element element && (tagName == null || element.getTagName().equals(tagName))) {
                result.add(element);
            }
        }
        return result;
    }

    private static String childText(Element parent, String tagName) {
        List<Element> found = children(parent, tagName);
        // Later siblings with the same tag are ignored, so a second display-name element has no
        // effect.
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}
