package com.telbetix.kokos.dsl.scpset.model;

/**
 * One sub-method mapping of an A39 member: the member, the section (::SEZ Cod) and sub (::SUB Cod)
 * it stands under, the method (::A39.SUBMET Value) and the formula (::A39.SUBFUN Value).
 */
public record ScpLoa39(String memberCode, String sez, String subCode, String method, String formula) {
}
