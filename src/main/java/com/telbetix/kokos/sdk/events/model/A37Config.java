/*
 * Holds one listener's configuration as plain properties for Jackson. Null fields are left out of
 * the JSON, and unknown properties are ignored on reading. The legacy reader fills it, and
 * KokosListener reads id, ttl and active from it.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class A37Config {

    /**
     * KokosListener passes id to the queue setup and uses it as the prefix of its routing key.
     */
    private String id;
    private Long ttl;
    private String pgm;
    private String exit;
    private String usr;
    private String env;
    private Boolean active;

    private List<String> evtVariables;
    private Map<String, String> listenerCfg;
    private List<Sub> subs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTtl() {
        return ttl;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public String getPgm() {
        return pgm;
    }

    public void setPgm(String pgm) {
        this.pgm = pgm;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getUsr() {
        return usr;
    }

    public void setUsr(String usr) {
        this.usr = usr;
    }

    /**
     * Returns the boxed value, which is null when never set; it is not defaulted to false.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) { this.active = active; }

    public List<String> getEvtVariables() {
        return evtVariables;
    }

    public void setEvtVariables(List<String> evtVariables) { this.evtVariables = evtVariables; }

    public Map<String, String> getListenerCfg() {
        return listenerCfg;
    }

    public void setListenerCfg(Map<String, String> listenerCfg) { this.listenerCfg = listenerCfg; }

    public List<Sub> getSubs() {
        return subs;
    }

    public void setSubs(List<Sub> subs) {
        this.subs = subs;
    }

    /**
     * Only id, ttl, pgm, env, active and evtVariables feed the hash; exit, usr, listenerCfg and
     * subs do not change it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, ttl, pgm, env, active, evtVariables);
    }

    /**
     * Hashes only id and ttl, the two fields passed to the queue setup, so configs that differ
     * only elsewhere give the same value.
     */
    public int hashCodeQueue(){
        return Objects.hash(id, ttl);
    }



}
