// Stand-in for Minecraft 1.21.1's ChatFormatting: styles that a plain-text console leaves out.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA,
    DARK_GRAY,
    GRAY,
    BLUE,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE,
    GOLD,
    BOLD
}
