package com.telbetix.kokos.as400proxy.model;

/**
 * A payload of an update service carried along with a conversion; the conversion reads none of its
 * content.
 */
public class UpdateServicePayload {
}
