package com.telrelin.airraid;

/**
 * Every number that tunes the air raid lives here, so the whole event can be
 * rebalanced from one place.
 */
public final class AirRaidConfig {
    private AirRaidConfig() {}

    // --- When it fires -----------------------------------------------------
    /** How far from a struck villager to search for a bell. */
    public static final int BELL_SEARCH_RADIUS = 40;
    /**
     * Half-height of the bell search box, so the box spans 21 block rows centred on the villager.
     */
    public static final int BELL_SEARCH_HEIGHT = 10;
    /** Ticks from the alarm to the bomber's launch. */
    public static final int SIREN_LEAD_TICKS = 100;
    /** Minimum ticks between two raids in the same level. */
    public static final int RAID_COOLDOWN_TICKS = 600;

    // --- Villager protection -----------------------------------------------
    public static final int VILLAGER_SHELTER_RADIUS = 80;

    // --- The bomber --------------------------------------------------------
    public static final int BOMBER_ALTITUDE = 45;
    /** Blocks per tick. */
    public static final double BOMBER_SPEED = 1.3;
    /** How far from the target it enters the scene. */
    public static final double BOMBER_APPROACH_DISTANCE = 150;
    public static final float BOMBER_SCALE = 1.0f;
    /**
     * At 1.3 blocks per tick, 16 ticks spaces drops about 21 blocks apart along the track.
     */
    public static final int TICKS_BETWEEN_DROPS = 16;
    /**
     * The drop window is 46 blocks long, about 35 ticks at 1.3 blocks per tick, so at most 3 drops
     * fit with a 16-tick gap.
     */
    public static final int MAX_NUKES = 3;

    // --- The blast ---------------------------------------------------------
    public static final float NUKE_POWER = 14.0f;
    /** Secondary blasts around the crater rim. */
    public static final int CRATER_RING_BLASTS = 6;
    /**
     * Used with no block interaction, so it only pushes and damages entities.
     */
    public static final float SHOCKWAVE_POWER = 22.0f;
    public static final double HEAT_RADIUS = 34;
    /**
     * Players farther than this get neither the flash nor the delayed blast sound.
     */
    public static final double FLASH_RANGE = 400;

    // --- Falling -----------------------------------------------------------
    public static final double NUKE_GRAVITY = 0.06;
}
