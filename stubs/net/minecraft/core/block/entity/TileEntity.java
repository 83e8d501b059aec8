package net.minecraft.core.block.entity;

/**
 * Stand-in for the game's tile entity: the generated world has none, so only the type is needed.
 */
public class TileEntity {
}
