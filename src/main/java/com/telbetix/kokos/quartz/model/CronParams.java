package com.telbetix.kokos.quartz.model;

import org.quartz.CronExpression;

/**
 * A cron job: its name, the Quartz cron expression, the app (env) it runs in, the FUN it fires
 * and its misfire handling.
 */
public class CronParams {

    private String name;
    private String cron;
    private String env;
    private String fun;
    /**
     * Stays DO_NOTHING when the input gives no misfire handling. validate does not check it.
     */
    private MisfireHandlingInstruction mis = MisfireHandlingInstruction.DO_NOTHING;

    /**
     * Name, cron, env and fun are required, and the cron must be a valid Quartz expression.
     */
    public void validate() {
        // Fields are checked in this order and only the first blank one is reported, for example
        // "CRON is required".
        for (String[] field : new String[][]{{"NAME", name}, {"CRON", cron}, {"ENV", env}, {"FUN", fun}}) {
            if (field[1] == null || field[1].isBlank()) {
                throw new IllegalArgumentException(field[0] + " is required");
            }
        }
        // Validity follows Quartz syntax, which includes a seconds field: "0 0 2 * * ?" is valid.
        if (!CronExpression.isValidExpression(cron)) {
            throw new IllegalArgumentException("Invalid cron expression: " + cron);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public MisfireHandlingInstruction getMis() {
        return mis;
    }

    public void setMis(MisfireHandlingInstruction mis) {
        this.mis = mis;
    }
}
