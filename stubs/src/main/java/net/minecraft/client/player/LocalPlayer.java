// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.player;

/** The player in the world; the host sets its health. */
public final class LocalPlayer {
    private final int id;
    private volatile float health = 20f;

    public LocalPlayer(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isAlive() {
        return health > 0f;
    }
}
