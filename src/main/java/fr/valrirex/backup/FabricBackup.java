/*
 * Hooks a dedicated Fabric server into the backup Engine through reflection alone, so one class
 * can work against several possible class and method names. onInitializeServer registers proxy
 * listeners for three events. Command registration adds /backup and /bk. Server start captures the
 * server object and builds the Engine. Server stop closes it. Commands reach Engine through
 * handle, and Engine calls back through worlds, flush, stopForRestore and warnAdmins. Game work is
 * pushed onto the server thread by casting the server to an Executor, and the volatile fields are
 * shared between that thread and any other caller.
 */
package fr.valrirex.backup;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.fabricmc.api.DedicatedServerModInitializer;

public final class FabricBackup implements DedicatedServerModInitializer, Engine.Game {
    private final Logger log = Logger.getLogger("Backup");
    /**
     * Set by the SERVER_STARTED listener; every Engine.Game method and every reply casts it to
     * Executor, so they depend on that event having fired first.
     */
    private volatile Object server;
    /**
     * Null before start and after stop; readers copy it into a local or re-check it, because the
     * stop listener may clear it at any time.
     */
    private volatile Engine engine;
    /**
     * Captured in register; admin needs it to find the /stop node, and button uses it as a
     * fallback to run tellraw.
     */
    private volatile CommandDispatcher<Object> dispatcher;

    // Returns the first class that exists among the given names (one per mapping set).
    private static Class<?> type(String... names) throws ClassNotFoundException {
        // Each lookup failure is swallowed so the next name can be tried; the final exception
        // lists every name that was tried.
        for (String n : names) try { return Class.forName(n); } catch (ClassNotFoundException ignored) {}
        throw new ClassNotFoundException(Arrays.toString(names));
    }

    // Invokes the first public method matching one of the space-separated names and the argument count.
    private static Object call(Object target, String names, Object... args) throws Exception {
        // A Class target means a static call: methods are searched on that class and invoked with
        // a null receiver.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (String name : names.split(" ")) {
            for (Method m : cls.getMethods()) {
                // Candidates match on name and arity only; if the argument types don't fit, invoke
                // throws IllegalArgumentException and the next candidate is tried. Exceptions
                // raised inside the method come back wrapped in InvocationTargetException and are
                // not caught here.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        // Only reached when no name and arity pair accepted the arguments; callers catch this type
        // to switch to an older API shape.
        throw new NoSuchMethodException(names);
    }

    private static void listen(Class<?> owner, String field, Class<?> callback,
            Consumer<Object[]> listener) throws Exception {
        // The event object is a static field on the owner class, for example EVENT or
        // SERVER_STARTED.
        Object event = owner.getField(field).get(null);
        Object proxy = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] { callback},
                (self, method, arguments) -> {
                    // Object methods get identity semantics and a fixed string, so the proxy can
                    // sit in the event's listener storage without ever calling the listener.
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("hashCode")) return System.identityHashCode(self);
                        if (method.getName().equals("equals")) return self == arguments[0];
                        return "Backup listener";
                    }
                    // Every other interface method hands its raw arguments to the listener and
                    // returns null, which fits the void callbacks registered here.
                    listener.accept(arguments);
                    return null;
                });
        Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(event, proxy);
    }

    @Override public void onInitializeServer() {
        try {
            // The v2 callback is tried before v1; in both, the EVENT field lives on the callback
            // interface itself, so cmd serves as both owner and callback type.
            Class<?> cmd = type("net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback",
                    "net.fabricmc.fabric.api.command.v1.CommandRegistrationCallback");
            // Only the first argument, the dispatcher, is used, because the remaining arguments
            // differ between the two callback versions.
            listen(cmd, "EVENT", cmd, args -> register((CommandDispatcher<Object>) args[0]));
            Class<?> lifecycle = type("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents");
            listen(lifecycle, "SERVER_STARTED", type(lifecycle.getName() + "$ServerStarted"), args -> {
                try {
                    server = args[0];
                    int port = ((Number) call(server, "getPort getServerPort method_3756")).intValue();
                    // Settings resolves paths against the working directory, with data under
                    // config/backup; any failure here, including a rejected panel URL, leaves
                    // engine null and is rethrown from the listener.
                    engine = new Engine(new Settings(Paths.get("."), Paths.get("config", "backup")), this, port, log);
                } catch (Exception e) { throw new IllegalStateException("Backup could not start.", e); }
            });
            listen(lifecycle, "SERVER_STOPPING", type(lifecycle.getName() + "$ServerStopping"), args -> {
                // engine is cleared before close, so handle, help and warnAdmins see null and stop
                // calling into an Engine that is shutting down.
                Engine old = engine;
                engine = null;
                if (old != null) old.close();
            });
        } catch (Exception e) { throw new IllegalStateException("Install Fabric API for your Minecraft version.", e); }
    }

    // A source counts as admin when it may use the vanilla /stop command.
    private boolean admin(Object source) {
        // With no stop node registered, every source is refused; dispatcher must already have been
        // set by register.
        CommandNode<Object> stop = dispatcher.getRoot().getChild("stop");
        return stop != null && stop.canUse(source);
    }

    private void register(CommandDispatcher<Object> d) {
        // Stored before the nodes are built, because their requires predicates call admin, which
        // reads this field.
        dispatcher = d;
        // The same tree is registered under both names; the help buttons always run the short /bk
        // form.
        for (String alias : new String[] {"backup", "bk" }) {
            LiteralArgumentBuilder<Object> root = LiteralArgumentBuilder.<Object>literal(alias)
                    .requires(this::admin).executes(c -> { help(c.getSource()); return 1; });
            for (String sub : new String[] {"status", "panel", "now" }) {
                root.then(LiteralArgumentBuilder.<Object>literal(sub)
                        .executes(c -> { handle(c.getSource(), sub, ""); return 1; }));
            }
            // confirm takes exactly one word-shaped argument, which is passed to Engine.confirm as
            // the code.
            root.then(LiteralArgumentBuilder.<Object>literal("confirm")
                    .then(RequiredArgumentBuilder.<Object, String>argument("code", StringArgumentType.word())
                            .executes(c -> { handle(c.getSource(), "confirm",
                                    StringArgumentType.getString(c, "code")); return 1; })));
            d.register(root);
        }
    }

    private void handle(Object source, String sub, String code) {
        Engine e = engine;
        if (e == null) return;
        // Engine may call reply later, from any thread; each message hops to the server thread and
        // re-checks engine and admin, so it is dropped if the server stopped or the source lost
        // permission meanwhile.
        Consumer<String> reply = t -> ((Executor) server).execute(() -> {
            if (engine != null && admin(source)) send(source, t);
        });
        if (sub.equals("panel")) e.panel(reply);
        else if (sub.equals("confirm")) e.confirm(code, reply);
        else if (sub.equals("now")) e.now(reply);
        else send(source, e.status());
    }

    private void help(Object source) {
        if (engine == null) return;
        send(source, "ʙᴀᴄᴋᴜᴘ · " + engine.status());
        button(source, "[ ᴘᴀɴᴇʟ ]", "run_command", "/bk panel");
        button(source, "[ ʙᴀᴄᴋ ᴜᴘ ɴᴏᴡ ]", "run_command", "/bk now");
    }

    private boolean player(Object source) {
        // A source counts as a player when any of these getters returns non-null; any exception,
        // such as a getter that throws for the console, counts as not a player.
        try { return call(source, "getPlayer getEntity getEntityOrThrow method_9228 method_9229") != null; }
        catch (Exception e) { return false; }
    }

    private void button(Object source, String label, String action, String value) {
        // tellraw @s needs a player target, so other sources get the label and the command or URL
        // as plain text.
        if (!player(source)) { plain(source, label + " " + value); return; }
        try {
            JsonObject event = Api.object("action", action, "value", value);
            // The click event is built twice, with the older action/value keys and with the newer
            // url or command key. Both are attached, as clickEvent and click_event, so whichever
            // format the server reads finds a usable entry.
            JsonObject modern = Api.object("action", action, action.equals("open_url") ? "url" : "command", value);
            JsonObject text = Api.object("text", label, "color", "aqua", "clickEvent", event, "click_event", modern);
            // JsonObject.toString produces the JSON text component that tellraw expects.
            String command = "tellraw @s " + text;
            Object manager = call(server, "getCommands getCommandManager method_3734");
            try {
                // The command runs as the source, so @s resolves to that player; if the manager
                // has no such method, the dispatcher runs the command directly.
                call(manager, "performPrefixedCommand executeWithPrefix method_44252", source, command);
            } catch (NoSuchMethodException old) { dispatcher.execute(command, source); }
        } catch (Exception e) { plain(source, label + " " + value); }
    }

    private void send(Object source, String text) {
        // A reply that is a URL becomes a clickable open_url button instead of plain text.
        if (text.startsWith("https://") || text.startsWith("http://")) button(source, "[Backup] Open server panel", "open_url", text);
        else plain(source, "[Backup] " + text);
    }

    private void plain(Object source, String text) {
        try {
            Object component;
            try {
                // Newer versions build the text with a static factory; when no factory accepts the
                // string, the older literal-component constructor is used.
                component = call(type("net.minecraft.network.chat.Component", "net.minecraft.text.Text",
                        "net.minecraft.class_2561"), "literal of method_43470 method_30163", text);
            } catch (NoSuchMethodException old) {
                component = type("net.minecraft.network.chat.TextComponent", "net.minecraft.text.LiteralText",
                        "net.minecraft.class_2585").getConstructor(String.class).newInstance(text);
            }
            Object value = component;
            // The Supplier form is tried first; when no method accepts a Supplier, the component
            // itself is passed instead.
            try { call(source, "sendSuccess sendFeedback method_9226", (Supplier<Object>) () -> value, false); }
            catch (NoSuchMethodException old) { call(source, "sendSuccess sendFeedback method_9226", value, false); }
        } catch (Exception e) { log.warning("Could not send command feedback (" + e.getClass().getSimpleName() + ")."); }
    }

    // Runs work on the server thread and waits for its result.
    private <T> T main(Callable<T> work) throws Exception {
        FutureTask<T> f = new FutureTask<>(work);
        ((Executor) server).execute(f);
        // Blocks for at most 45 seconds; a timeout raises TimeoutException, and an exception
        // thrown by the work comes back wrapped in ExecutionException.
        return f.get(45, TimeUnit.SECONDS);
    }

    @Override public Collection<Path> worlds() throws Exception {
        return main(() -> {
            Class<?> resource = type("net.minecraft.world.level.storage.LevelResource",
                    "net.minecraft.util.WorldSavePath", "net.minecraft.class_5218");
            Object root = null;
            // The first constant found under either name is used; if neither exists, root stays
            // null and the check below fails.
            for (String name : new String[] {"ROOT", "field_24188" }) try {
                root = resource.getField(name).get(null);
                break;
            } catch (NoSuchFieldException ignored) {}
            if (root == null) throw new IOException("Cannot resolve the world directory.");
            Path path = (Path) call(server, "getWorldPath getSavePath method_27050", root);
            // Exactly one world path is reported; Settings.roots later folds it into its outermost
            // enclosing world folder.
            return Collections.singleton(path.normalize());
        });
    }

    @Override public void flush() throws Exception {
        // Only candidates that take three parameters can match these arguments; they are tried in
        // the order listed.
        main(() -> call(server, "saveEverything saveAllChunks saveAll save method_39218 method_3723", false, true, true));
    }

    /**
     * Runs on the server thread and waits up to the timeout used by main.
     */
    @Override public void stopForRestore() throws Exception { main(() -> call(server, "halt stop method_3747", false)); }

    @Override public void warnAdmins() {
        ((Executor) server).execute(() -> {
            try {
                // Nothing is sent once the Engine is gone or reports a linked account.
                if (engine == null || engine.isLinked()) return;
                Object list = call(server, "getPlayerList getPlayerManager method_3760");
                for (Object p : (Iterable<?>) call(list, "getPlayers getPlayerList method_14571")) {
                    Object source = call(p, "createCommandSourceStack getCommandSource method_5671");
                    // Each online player who passes the same admin check as the commands gets a
                    // clickable reminder.
                    if (admin(source)) button(source,
                            "[Backup] This server is not backed up. Run /bk panel to link an account. [Link server]",
                            "run_command", "/bk panel");
                }
            } catch (Exception e) { log.warning("Could not deliver the in-game reminder."); }
        });
    }

}
