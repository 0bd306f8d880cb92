// Stand-in for the Bukkit API: a world with its players, game rules and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

/**
 * A plain class here, where Bukkit's World is an interface; only the advancement-announcement rule
 * is seeded, so other game rules read null.
 */
public class World {
    private final String name;
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
        gameRules.put(GameRule.ANNOUNCE_ADVANCEMENTS, true);
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        // Always a fixed point, not a stored spawn.
        return new Location(this, 0, 64, 0);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.get(rule);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case ARMOR_STAND -> new ArmorStand(location);
            case TEXT_DISPLAY -> new TextDisplay(location);
            // Only armor stands and text displays can spawn here.
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        entities.add(entity);
        return entity;
    }

    /** The consumer configures the entity before it is added to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity;
        if (type == TextDisplay.class) {
            entity = type.cast(new TextDisplay(location));
        } else if (type == ArmorStand.class) {
            entity = type.cast(new ArmorStand(location));
        } else {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        }
        if (function != null) {
            function.accept(entity);
        }
        entities.add(entity);
        return entity;
    }
}
