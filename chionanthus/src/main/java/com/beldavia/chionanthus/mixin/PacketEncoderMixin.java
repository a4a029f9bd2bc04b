package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.Chionanthus;

import net.minecraft.class_2545;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_2545.class)
public class PacketEncoderMixin {

    /**
     * Modify the maximum packet size allowed by the encoder.
     * Vanilla hardcodes this to 8MB. We expose this to configuration.
     */
    @ModifyConstant(
            method = "encode",
            constant = @Constant(intValue = 8388608)
    )
    private int modifyMaxPacketSize(int original) {
        return Chionanthus.CONFIG.networking.maxPacketSize;
    }
}
