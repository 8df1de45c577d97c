package com.bravenix.degung.terbaik.terlengkap;

/**
 * How a screen's tracks reach the player. The PLAYER_TYPE extras send STREAM as 0.
 */
enum PlayerType
{
    STREAM
}
