package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.Chionanthus;

import net.minecraft.class_2532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_2532.class)
public class CompressionDecoderMixin {

    /**
     * Modify the maximum packet size allowed by the decompressor.
     * Vanilla hardcodes this to 8MB. We expose this to configuration.
     */
    @ModifyConstant(
        method = "decode",
        constant = @Constant(intValue = 8388608)
    )
    private int modifyMaxPacketSize(int original) {
        // Every 8388608 literal in decode is replaced, and the current config value is read on
        // each call, so original is ignored.
        return Chionanthus.CONFIG.networking.maxPacketSize;
    }
}
