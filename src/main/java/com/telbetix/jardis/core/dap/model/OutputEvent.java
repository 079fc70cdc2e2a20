/*
 * Builds an output event. The constructor fixes the event name, and the nested Body carries the
 * text, its category and group, and an optional source position, each set through its own setter.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * The output event: text for the client's debug console, optionally tied to a source line.
 */
public class OutputEvent extends Event<OutputEvent.Body> {

    public OutputEvent() {
        // Sets the inherited event name here because Event leaves it null, and the client tells
        // events apart by this name.
        this.event = "output";
    }

    public static class Body<T> {
        private Category category;
        private String output;
        private Group group;
        private Source source;
        private Integer line;
        private Integer column;

        public void setCategory(Category category) {
            this.category = category;
        }

        public void setOutput(String output) {
            this.output = output;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public void setSource(Source source) {
            this.source = source;
        }

        /**
         * Line and column are boxed so they can stay null when the output has no source position.
         */
        public void setLine(Integer line) {
            this.line = line;
        }

        public void setColumn(Integer column) {
            this.column = column;
        }

        @Override
        public String toString() {
            // Prints only category and output, leaving group and source position out of log lines.
            return "Body{category=" + category + ", output=" + output + '}';
        }
    }
}
