// Stand-in for the host class net.fabricmc.fabric.api.event.player.UseBlockCallback.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A right-click on a block; the first result other than PASS wins. */
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(hs -> (p, l, hand, hit) -> {
        for (UseBlockCallback h : hs) {
            InteractionResult r = h.interact(p, l, hand, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hit);
}
