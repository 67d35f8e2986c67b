// Stand-in for the host class net.fabricmc.fabric.api.event.player.UseItemCallback.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A right-click with an item; the first result other than PASS wins. */
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = new Event<>(hs -> (p, l, hand) -> {
        for (UseItemCallback h : hs) {
            InteractionResult r = h.interact(p, l, hand);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
