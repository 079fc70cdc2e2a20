package com.telbetix.kokos.sdk.entity.repository;

/**
 * Descriptor for an OAV parameter.
 *
 * <p>Each instance represents one field annotated with {@link com.telbetix.kokos.sdk.entity.annotations.TelbetixOav},
 * carrying the four logical attributes of an OAV parameter: {@code id}, {@code type},
 * {@code parameter}, and {@code description} — plus the {@code isId} flag, set when
 * the field is also annotated with {@link com.telbetix.kokos.sdk.entity.annotations.Id}.
 */
public record OavDescriptor(String id, String type, String parameter, String description, boolean isId) {

    /**
     * Returns the value of one of the four attributes by its name; the names mirror the
     * {@code TelbetixOav} annotation members ({@code "id"}, {@code "type"}, {@code "parameter"},
     * {@code "description"}). Unknown names return an empty string.
     */
    public String get(String attr) {
          // Matching is case-sensitive: "ID" returns the empty string, as does any other unlisted
          // name; a null attr makes the switch throw.
          return switch (attr) {
              case "id"          -> id;
              case "type"        -> type;
              case "parameter"   -> parameter;
              case "description" -> description;
              default            -> "";
          };
      }
}
