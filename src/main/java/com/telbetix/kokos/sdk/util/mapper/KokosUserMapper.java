/*
 * Copies six session fields and a property map between KokosUser and two DTO shapes. With
 * KokosUserDTO the fields map one to one. With PropertiesKokosUserDTO each field is a string under
 * a fixed key of the auth map, with expiresAt turned to text and parsed back to a Long, while the
 * user's properties travel in the second map. Outgoing maps are new HashMaps built from the user's
 * map, and incoming maps are added to the new user's map with putAll.
 */
package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.dto.KokosUserDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between KokosUser and its two DTO shapes: KokosUserDTO and the string maps of
 * PropertiesKokosUserDTO (the authentication values by key, and the other properties).
 */
public final class KokosUserMapper {

    private KokosUserMapper() {
    }

    /**
     * dto must not be null; a null properties map leaves the new user's properties as the
     * constructor made them.
     */
    public static KokosUser fromDTO(KokosUserDTO dto) {
        KokosUser user = new KokosUser();
        user.setSessionId(dto.getSessionId());
        user.setUsername(dto.getUsername());
        user.setApp(dto.getApp());
        user.setDevice(dto.getDevice());
        user.setEnvironment(dto.getEnvironment());
        user.setExpiresAt(dto.getExpiresAt());
        if (dto.getProperties() != null) {
            user.getProperties().putAll(dto.getProperties());
        }
        return user;
    }

    public static KokosUserDTO toDTO(KokosUser user) {
        KokosUserDTO dto = new KokosUserDTO();
        dto.setSessionId(user.getSessionId());
        dto.setUsername(user.getUsername());
        dto.setApp(user.getApp());
        dto.setDevice(user.getDevice());
        dto.setEnvironment(user.getEnvironment());
        dto.setExpiresAt(user.getExpiresAt());
        // A new HashMap, so later puts into the DTO's map do not change the user's map.
        dto.setProperties(new HashMap<>(user.getProperties()));
        return dto;
    }

    public static KokosUser fromDTO(PropertiesKokosUserDTO dto) {
        KokosUser user = new KokosUser();
        // A missing auth map is read as empty, so every field below becomes null instead of
        // throwing.
        Map<String, String> auth = dto.getAuthProperties() != null ? dto.getAuthProperties() : Map.of();
        user.setSessionId(auth.get(PropertiesKokosUserDTO.SESSION_ID_KEY));
        user.setUsername(auth.get(PropertiesKokosUserDTO.USERNAME_KEY));
        user.setApp(auth.get(PropertiesKokosUserDTO.APP_KEY));
        user.setDevice(auth.get(PropertiesKokosUserDTO.DEVICE_KEY));
        user.setEnvironment(auth.get(PropertiesKokosUserDTO.ENV_KEY));
        String expiresAt = auth.get(PropertiesKokosUserDTO.EXPIRES_AT_KEY);
        // A missing or blank expiry gives null; any other text must be a decimal long, such as
        // "42", or Long.valueOf throws NumberFormatException.
        user.setExpiresAt(expiresAt != null && !expiresAt.isBlank() ? Long.valueOf(expiresAt) : null);
        // The additional auth properties become the user's free-form properties, mirroring the
        // second map of toPropertiesDTO.
        if (dto.getAuthAdditionalProperties() != null) {
            user.getProperties().putAll(dto.getAuthAdditionalProperties());
        }
        return user;
    }

    public static PropertiesKokosUserDTO toPropertiesDTO(KokosUser user) {
        Map<String, String> auth = new HashMap<>();
        auth.put(PropertiesKokosUserDTO.SESSION_ID_KEY, user.getSessionId());
        auth.put(PropertiesKokosUserDTO.USERNAME_KEY, user.getUsername());
        auth.put(PropertiesKokosUserDTO.APP_KEY, user.getApp());
        auth.put(PropertiesKokosUserDTO.DEVICE_KEY, user.getDevice());
        auth.put(PropertiesKokosUserDTO.ENV_KEY, user.getEnvironment());
        // HashMap accepts null values, so all six keys are always present: a user with only a
        // username still yields six entries, five of them null.
        auth.put(PropertiesKokosUserDTO.EXPIRES_AT_KEY, user.getExpiresAt() != null ? user.getExpiresAt().toString() : null);
        return new PropertiesKokosUserDTO(auth, new HashMap<>(user.getProperties()));
    }
}
