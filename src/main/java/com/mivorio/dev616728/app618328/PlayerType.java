/*
 * STREAM is the only constant, so the extra always carries ordinal 0.
 */
package com.mivorio.dev616728.app618328;

/**
 * How the service plays a track; its ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
