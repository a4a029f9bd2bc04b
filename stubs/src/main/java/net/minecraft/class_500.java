package net.minecraft;

import java.util.List;

/**
 * Stand-in for the game's multiplayer screen, which shows the server list while it is open.
 */
public class class_500 {
    protected class_4267 field_3043;

    public class_500(List<class_642> servers) {
        this.field_3043 = new class_4267(servers);
    }

    /**
     * Called when the screen closes.
     */
    public void removed() {
    }
}
