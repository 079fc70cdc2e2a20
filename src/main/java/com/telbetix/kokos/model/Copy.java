/*
 * Records a copy execution's name, the fully qualified class names it involves, and an error
 * message that stays settable after construction; instances come only from the nested Builder.
 */
package com.telbetix.kokos.model;

import java.util.List;

/**
 * Entity representing a copy execution.
 */
public class Copy {
	
	private final String name;
	private final List<String> fullyQualifiedClassNames;
	private String error;
	
	private Copy(Builder builder) {
		name = builder.name;
		fullyQualifiedClassNames = builder.fullyQualifiedClassNames;
		error = builder.error;
	}

	public String getName() {
		return name;
	}
	
	public List<String> getFullyQualifiedClassNames() {
		return fullyQualifiedClassNames;
	}
	
	/**
	 * Keeps the text after the last dot, e.g. "a.b.Foo" gives "Foo"; a name without a dot is kept
	 * whole because lastIndexOf returns -1.
	 */
	public List<String> getProgramNames() {
		return fullyQualifiedClassNames.stream()
			.map(fqn -> fqn.substring(fqn.lastIndexOf('.') + 1))
			.toList();
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public static class Builder {
		
		private String name;
		private List<String> fullyQualifiedClassNames;
	    private String error;
		
		public static Builder builder() { 
			return new Builder();
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder fullyQualifiedClassNames(List<String> fullyQualifiedClassNames) {
			this.fullyQualifiedClassNames = fullyQualifiedClassNames;
			return this;
		}

		public Builder error(String error) {
			this.error = error;
			return this;
		}
		
        /**
         * Fields left unset stay null; getProgramNames then throws on a null class-name list.
         */
        public Copy build() {
            return new Copy(this);
        }
	}

}
