/*
 * Holds the repository type that DigitalAssetFactory switches on; Lombok generates its getter and
 * setter.
 */
package com.telbetix.kokos.sdk.assets.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepositoryProps {
	protected RepositoryType type;
}
