/*
 * Sends a configured text to the player as chat, action bar or title, after substituting the
 * {player} and {level} placeholders and translating ampersand colour codes. configure stores the
 * raw strings and title timings. execute renders them anew on every call, so each trigger sees the
 * current player and level.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.ChatColor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that sends a message to the player (chat, action bar, or title).
 *
 * XML Configuration:
 * <pre>
 * {@code
 * <action id="send-message">
 *     <message>&bEvasion I! &7triggered!</message>
 *     <type>CHAT</type>
 *     <!-- For TITLE type: -->
 *     <title-subtitle>&7Press forward</title-subtitle>
 *     <title-fade-in>10</title-fade-in>
 *     <title-stay>70</title-stay>
 *     <title-fade-out>20</title-fade-out>
 * </action>
 * }
 * </pre>
 */
public class SendMessageAction implements Action {
    
    private String message = "";
    private String type = "CHAT";
    private String subtitle = "";
    private int fadeIn = 10;
    private int stay = 70;
    private int fadeOut = 20;
    
    @Override
    public String getId() {
        return "send-message";
    }
    
    @Override
    public void configure(Element element) {
        NodeList messageNodes = element.getElementsByTagName("message");
        if (messageNodes.getLength() > 0) {
            // Message and subtitle text are kept untrimmed, so leading or trailing spaces reach
            // the player. The type, by contrast, is trimmed and upper-cased to match the switch
            // cases.
            message = messageNodes.item(0).getTextContent();
        }
        
        NodeList typeNodes = element.getElementsByTagName("type");
        if (typeNodes.getLength() > 0) {
            type = typeNodes.item(0).getTextContent().trim().toUpperCase();
        }
        
        NodeList subtitleNodes = element.getElementsByTagName("title-subtitle");
        if (subtitleNodes.getLength() > 0) {
            subtitle = subtitleNodes.item(0).getTextContent();
        }
        
        // Title timings are in ticks; a missing or non-numeric value keeps 10, 70 and 20
        // respectively.
        fadeIn = parseChildInt(element, "title-fade-in", fadeIn);
        stay = parseChildInt(element, "title-stay", stay);
        fadeOut = parseChildInt(element, "title-fade-out", fadeOut);
    }
    
    private int parseChildInt(Element parent, String tagName, int defaultValue) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            try {
                return Integer.parseInt(nodes.item(0).getTextContent().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    @Override
    public void execute(ExecutionContext context) {
        // Placeholders are replaced before colour translation, so "&bLevel {level}" at level 3
        // becomes "&bLevel 3" and then gets its aqua code.
        String processedMessage = processPlaceholders(message, context);
        String coloredMessage = ChatColor.translateAlternateColorCodes('&', processedMessage);
        
        switch (type) {
            case "ACTIONBAR":
                context.getPlayer().sendActionBar(coloredMessage);
                break;
            // The subtitle is only processed and shown for TITLE messages; other types ignore it.
            case "TITLE":
                String processedSubtitle = processPlaceholders(subtitle, context);
                String coloredSubtitle = ChatColor.translateAlternateColorCodes('&', processedSubtitle);
                context.getPlayer().sendTitle(coloredMessage, coloredSubtitle, fadeIn, stay, fadeOut);
                break;
            // Any type other than ACTIONBAR or TITLE, for example a typo like CHATT, is sent as a
            // normal chat message.
            case "CHAT":
            default:
                context.getPlayer().sendMessage(coloredMessage);
                break;
        }
    }
    
    /**
     * Plain string replacement swaps every occurrence of each placeholder; other braces are left
     * as they are.
     */
    private String processPlaceholders(String text, ExecutionContext context) {
        return text
                .replace("{player}", context.getPlayer().getName())
                .replace("{level}", String.valueOf(context.getLevel()));
    }
}
