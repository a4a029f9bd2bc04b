package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.duck.ServerSelectionListDuck;

import net.minecraft.class_4267;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_500.class)
public class JoinMultiplayerScreenMixin {

    @Shadow
    protected class_4267 field_3043;

    /**
     * When the multiplayer screen closes, shutdown our thread pools.
     * Uses duck interface for clean communication between mixins.
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void chionanthus$onRemoved(CallbackInfo ci) {
        // The instanceof check also rejects a null field_3043. It only passes where
        // ServerSelectionListMixin was applied.
        if (this.field_3043 instanceof ServerSelectionListDuck duck) {
            duck.chionanthus$shutdown();
        }
    }
}
