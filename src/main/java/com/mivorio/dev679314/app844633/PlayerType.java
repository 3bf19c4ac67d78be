package com.mivorio.dev679314.app844633;

/**
 * How tracks are played; streaming through the platform media player is the only way.
 */
public enum PlayerType {
    /**
     * This is the only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
