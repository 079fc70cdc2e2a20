/*
 * Collects a cron expression and a misfire choice, then build maps the choice onto the matching
 * Quartz CronScheduleBuilder method. DO_NOTHING applies unless another choice is set.
 */
package com.telbetix.kokos.quartz.builder;

import com.telbetix.kokos.quartz.model.MisfireHandlingInstruction;

import org.quartz.CronScheduleBuilder;

/**
 * Builds the Quartz cron schedule of a FUN job from its cron expression and misfire handling.
 */
public class FireFunCronScheduleBuilder {

    private final String cron;
    private MisfireHandlingInstruction misfireHandlingInstruction = MisfireHandlingInstruction.DO_NOTHING;

    private FireFunCronScheduleBuilder(String cron) {
        this.cron = cron;
    }

    /**
     * The expression is not checked here. Quartz parses it only in build, which throws for an
     * invalid one.
     */
    public static FireFunCronScheduleBuilder cronSchedule(String cron) {
        return new FireFunCronScheduleBuilder(cron);
    }

    public FireFunCronScheduleBuilder withMisfireHandlingInstruction(MisfireHandlingInstruction misfireHandlingInstruction) {
        // A null choice makes the switch in build throw NullPointerException.
        this.misfireHandlingInstruction = misfireHandlingInstruction;
        return this;
    }

    public CronScheduleBuilder build() {
        CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cron);
        // The switch expression has no default, so a new constant fails to compile until it is
        // mapped here.
        return switch (misfireHandlingInstruction) {
            case DO_NOTHING -> schedule.withMisfireHandlingInstructionDoNothing();
            case FIRE_AND_PROCEED -> schedule.withMisfireHandlingInstructionFireAndProceed();
            case IGNORE_MISFIRES -> schedule.withMisfireHandlingInstructionIgnoreMisfires();
        };
    }
}
