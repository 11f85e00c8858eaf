package com.evsario.ui;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Where the game keeps things on disk. */
final class EvsarioPlatform {
    private EvsarioPlatform() {
    }

    static Path configDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config");
    }
}
