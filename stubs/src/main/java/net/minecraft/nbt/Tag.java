// Stand-in for Minecraft 1.21.1's NBT tag type ids.
package net.minecraft.nbt;

public interface Tag {
    int TAG_STRING = 8;
    int TAG_ANY_NUMERIC = 99;
}
