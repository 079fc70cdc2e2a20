package com.telbetix.kokos.quartz.model;

/**
 * What a cron trigger does with the fire times it missed (e.g. while no node was running):
 * nothing, fire once now and go on, or fire all of them.
 */
public enum MisfireHandlingInstruction {
    /**
     * The default of both CronParams and the cron schedule builder.
     */
    DO_NOTHING,
    FIRE_AND_PROCEED,
    IGNORE_MISFIRES
}
