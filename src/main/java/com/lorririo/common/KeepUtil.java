package com.lorririo.common;

/**
 * Marks classes whose members are called by name (such as JavaScript bridges) and must be kept.
 */
public interface KeepUtil {
}
