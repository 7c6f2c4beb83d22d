/*
 * Wraps a behavior looked up by id in the behavior registry so that an action element can run it
 * with named scaled parameters. configure builds the behavior and collects the parameters once,
 * and each later execute hands the context plus that shared parameter map to the behavior.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import java.util.HashMap;
import java.util.Map;

import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.Behavior;
import net.dalrador.craft.enchantbooks.enchantments.xml.BehaviorRegistry;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.ScaledValue;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that executes a behavior with parameters.
 * Allows combining reusable function blocks.
 */
public class BehaviorAction implements Action {
    
    private final BehaviorRegistry behaviorRegistry;
    private Behavior behavior;
    private final Map<String, ScaledValue> params = new HashMap<>();
    
    public BehaviorAction(BehaviorRegistry behaviorRegistry) {
        this.behaviorRegistry = behaviorRegistry;
    }
    
    @Override
    public String getId() {
        return "behavior";
    }
    
    @Override
    public void configure(Element element) {
        // Get behavior ID
        String behaviorId = element.getAttribute("behavior-id");
        // A missing or empty behavior-id, or an id the registry cannot create, leaves behavior
        // null and makes execute do nothing. The created behavior also receives the whole action
        // element so it can read its own settings.
        if (behaviorId != null && !behaviorId.isEmpty()) {
            this.behavior = behaviorRegistry.create(behaviorId);
            if (behavior != null) {
                behavior.configure(element);
            }
        }
        
        // Parse parameters
        NodeList paramNodes = element.getElementsByTagName("param");
        // Matches param elements at any depth below the action. A repeated name keeps the last
        // one, so two params named radius leave only the second value.
        for (int i = 0; i < paramNodes.getLength(); i++) {
            Element paramElement = (Element) paramNodes.item(i);
            String name = paramElement.getAttribute("name");
            if (name != null && !name.isEmpty()) {
                ScaledValue value = ScaledValue.parse(paramElement);
                params.put(name, value);
            }
        }
    }
    
    @Override
    public void execute(ExecutionContext context) {
        if (behavior != null) {
            behavior.execute(context, params);
        }
    }
}
