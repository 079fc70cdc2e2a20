/*
 * Maps a Fun to its DTO and back, field by field. fromDTO builds a fresh Fun and defaults every
 * null string to "" and every null object DTO to a new FunObject. toDTO copies the strings as they
 * are and wraps each of the six objects in a new FunObjectDTO, so the two directions are not
 * symmetric for nulls.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.dto.FunDTO;
import com.telbetix.kokos.sdk.model.dto.FunObjectDTO;

import java.util.Objects;

/**
 * Converts between Fun and FunDTO. Values missing from a DTO become empty, as on a new Fun.
 */
public final class FunMapper {

    private FunMapper() {
    }

    /**
     * A null dto throws NullPointerException at the first getter. A partly filled dto still works:
     * one with only component "A" gives component "A" and "" in every other text field.
     */
    public static Fun fromDTO(FunDTO dto) {
        Fun fun = new Fun();
        fun.setComponent(text(dto.getComponent()));
        fun.setService(text(dto.getService()));
        fun.setFunction(text(dto.getFunction()));
        fun.setObj1(object(dto.getObj1()));
        fun.setObj2(object(dto.getObj2()));
        fun.setObj3(object(dto.getObj3()));
        fun.setObj4(object(dto.getObj4()));
        fun.setObj5(object(dto.getObj5()));
        fun.setObj6(object(dto.getObj6()));
        fun.setP(text(dto.getP()));
        fun.setINPUT(text(dto.getINPUT()));
        fun.setSG(text(dto.getSG()));
        fun.setSS(text(dto.getSS()));
        fun.setG(text(dto.getG()));
        fun.setCRO(text(dto.getCRO()));
        fun.setNOTIFY(text(dto.getNOTIFY()));
        return fun;
    }

    /**
     * Nothing is defaulted here: a null fun throws, and null strings pass into the DTO unchanged,
     * so fromDTO(toDTO(f)) turns them into "".
     */
    public static FunDTO toDTO(Fun fun) {
        FunDTO dto = new FunDTO();
        dto.setComponent(fun.getComponent());
        dto.setService(fun.getService());
        dto.setFunction(fun.getFunction());
        dto.setObj1(new FunObjectDTO(fun.getObj1()));
        dto.setObj2(new FunObjectDTO(fun.getObj2()));
        dto.setObj3(new FunObjectDTO(fun.getObj3()));
        dto.setObj4(new FunObjectDTO(fun.getObj4()));
        dto.setObj5(new FunObjectDTO(fun.getObj5()));
        dto.setObj6(new FunObjectDTO(fun.getObj6()));
        dto.setP(fun.getP());
        dto.setINPUT(fun.getINPUT());
        dto.setSG(fun.getSG());
        dto.setSS(fun.getSS());
        dto.setG(fun.getG());
        dto.setCRO(fun.getCRO());
        dto.setNOTIFY(fun.getNOTIFY());
        return dto;
    }

    private static String text(String value) {
        return Objects.requireNonNullElse(value, "");
    }

    private static FunObject object(FunObjectDTO dto) {
        // A present object DTO has its T, P and K defaulted to "" one by one; an absent one
        // becomes a no-argument FunObject.
        return dto != null ? new FunObject(text(dto.getT()), text(dto.getP()), text(dto.getK())) : new FunObject();
    }
}
