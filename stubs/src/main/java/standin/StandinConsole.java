// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.ConsoleCommandSender;

/** The console: every permission, op, and a record of what it was sent. */
public final class StandinConsole implements ConsoleCommandSender {
    private final StandinServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo("[CONSOLE] " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
