// Stand-in for the dedicated server with Fabric Loader: loads the mod through fabric.mod.json, fires
// Fabric's events, ticks, and takes console lines (the game's commands, the mod's, and one player's actions).
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Runs a whole server in one process with one overworld level, one player and a map of blocks;
 * unlike a real dedicated server it ticks only after each console line, and it handles tick step,
 * setblock, its own getblock and player commands itself instead of through the game's commands.
 */
public class StandInServer {
    private static final String UNKNOWN = "! Unknown or incomplete command";

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Path blocksFile;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new Commands().getDispatcher();
    private final Player player;
    private final List<String> replies = new ArrayList<>();
    private final CommandSourceStack console;
    private final CommandSourceStack playerSource;
    private boolean stopped;

    /** Starts on the folder root: its config/ is Fabric's config folder, its world/ the world folder. */
    public StandInServer(Path root) throws IOException {
        // Each start is a fresh process to the mod: listeners of an earlier start are dropped.
        Event.clearAllListeners();
        FabricLoader.getInstance().setGameDir(root);
        server = new MinecraftServer(root.resolve("world"));
        level = new ServerLevel(server, ResourceKey.create(Identifier.withDefaultNamespace("overworld")));
        server.addLevel(level);
        player = new Player(level);
        console = new CommandSourceStack(server, PermissionSet.forLevel(4), replies::add);
        playerSource = new CommandSourceStack(server, PermissionSet.forLevel(0), replies::add);
        blocksFile = root.resolve("world").resolve("blocks.txt");
        if (Files.exists(blocksFile)) {
            for (String line : Files.readAllLines(blocksFile)) {
                String[] words = line.split(" ");
                level.setBlock(position(words, 0), parseState(words[3]), 0);
            }
        }
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.commands.CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
        // Only SERVER_STARTED fires at start; on a real server Fabric also fires SERVER_STARTING
        // before it.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    public boolean isStopped() { return stopped; }

    /** Runs one console line inside one tick and returns what it printed. */
    public List<String> run(String line) throws IOException {
        replies.clear();
        String command = line.startsWith("/") ? line.substring(1) : line;
        String[] words = command.trim().split(" +");
        int ticks = 1;
        try {
            if (command.endsWith("\t")) {
                String partial = command.substring(0, command.length() - 1);
                for (Suggestion suggestion : dispatcher.getCompletionSuggestions(dispatcher.parse(partial, console)).join().getList()) {
                    replies.add(suggestion.getText());
                }
            } else if (command.equals("stop")) {
                stop();
                return List.copyOf(replies);
            } else if (words[0].equals("tick") && words.length >= 2 && words.length <= 3 && words[1].equals("step")) {
                ticks = words.length == 3 ? Integer.parseInt(words[2]) : 1;
                replies.add("Stepping " + ticks + " tick(s)");
            } else if (words[0].equals("setblock") && words.length == 5) {
                level.setBlock(position(words, 1), parseState(words[4]), 3);
                replies.add("Changed the block at " + words[1] + ", " + words[2] + ", " + words[3]);
            } else if (words[0].equals("getblock") && words.length == 4) {
                replies.add(level.getBlockState(position(words, 1)).toString());
            } else if (words[0].equals("player") && words.length >= 2 && words[1].equals("run")) {
                dispatcher.execute(command.substring(command.indexOf("run") + 4), playerSource);
            } else if (words[0].equals("player") && words.length >= 5 && words[1].equals("use")) {
                use(words);
            } else if (words[0].equals("player") && words.length == 5 && words[1].equals("break")) {
                breakBlock(position(words, 2));
            } else {
                dispatcher.execute(command, console);
            }
        } catch (CommandSyntaxException | IllegalArgumentException | IndexOutOfBoundsException exception) {
            replies.add(exception instanceof CommandSyntaxException ? UNKNOWN : "! " + exception.getMessage());
        }
        for (int tick = 0; tick < ticks; tick++) {
            // Only END_SERVER_TICK fires, once per stepped tick; a real server also fires
            // START_SERVER_TICK first and ticks on its own clock.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
        return List.copyOf(replies);
    }

    /** player use x y z [face] [holding item] [sneaking]: Fabric's callback first, then the game's own handling. */
    private void use(String[] words) {
        BlockPos pos = position(words, 2);
        Direction face = Direction.UP;
        ItemStack stack = ItemStack.EMPTY;
        boolean sneaking = false;
        for (int index = 5; index < words.length; index++) {
            if (words[index].equals("sneaking")) {
                sneaking = true;
            } else if (words[index].equals("holding")) {
                Identifier id = Identifier.parse(words[++index]);
                stack = new ItemStack(BuiltInRegistries.BLOCK.containsKey(id) ? new BlockItem(BuiltInRegistries.BLOCK.getValue(id)) : new Item());
            } else if (Direction.byName(words[index]) != null) {
                face = Direction.byName(words[index]);
            } else {
                throw new IllegalArgumentException("Unknown word " + words[index]);
            }
        }
        player.setShiftKeyDown(sneaking);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(face, pos);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        BlockState state = level.getBlockState(pos);
        if (result == InteractionResult.PASS && !(sneaking && !stack.isEmpty())) {
            result = state.getBlock().useWithoutItem(state, level, pos, player, hit);
        }
        if (result == InteractionResult.PASS && stack.getItem() instanceof BlockItem item) {
            BlockPos target = state.canBeReplaced() ? pos : pos.relative(face);
            if (level.getBlockState(target).canBeReplaced()) {
                // Always places the block's default state, where the game asks the block for its
                // placement state, so a door placed here keeps its default facing and gets no
                // upper half.
                level.setBlock(target, item.getBlock().defaultBlockState(), 3);
                result = InteractionResult.SUCCESS;
            }
        }
        replies.add("Use at " + words[2] + ", " + words[3] + ", " + words[4] + ": " + result);
    }

    /** Breaking one half of a door removes both. */
    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The block entity is always passed as null, and neither AFTER nor CANCELED fires, unlike
        // Fabric on a real server, which passes the block entity and fires one of them afterwards.
        if (state.isAir() || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, null)) {
            replies.add("The block was not broken");
            return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // The other half of any two-half block is removed here directly, where the game removes it
        // through the block's own shape updates.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            BlockPos other = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            if (level.getBlockState(other).getBlock() == state.getBlock()) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        replies.add("Broke " + state);
    }

    /** Fires SERVER_STOPPING and saves the world's blocks. */
    private void stop() throws IOException {
        // Only SERVER_STOPPING fires, not SERVER_STOPPED, and the world is kept as one text line
        // per entry of the level's block map rather than in region files.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        Files.createDirectories(blocksFile.getParent());
        Files.write(blocksFile, level.blocks().entrySet().stream()
            .map(entry -> entry.getKey().getX() + " " + entry.getKey().getY() + " " + entry.getKey().getZ() + " " + entry.getValue())
            .collect(Collectors.toList()));
        stopped = true;
        replies.add("Stopping the server");
    }

    private static BlockPos position(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** A state written as the game writes it: minecraft:oak_door[facing=north,half=lower]. */
    static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.parse(bracket < 0 ? text : text.substring(0, bracket));
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("Unknown block type '" + id + "'");
        }
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] nameAndValue = pair.split("=");
                Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(nameAndValue[0])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Block " + id + " has no property '" + nameAndValue[0] + "'"));
                state = with(state, property, nameAndValue[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
            .orElseThrow(() -> new IllegalArgumentException("Unknown value '" + value + "' for property " + property.getName())));
    }

    /** Reads the console from standard input, with the folder run/ as its root. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of("run"));
        System.out.println("Stand-in server started; type commands, 'stop' to quit");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!server.isStopped() && (line = input.readLine()) != null) {
            if (!line.isBlank()) {
                server.run(line).forEach(System.out::println);
            }
        }
        if (!server.isStopped()) {
            server.run("stop");
        }
    }
}
