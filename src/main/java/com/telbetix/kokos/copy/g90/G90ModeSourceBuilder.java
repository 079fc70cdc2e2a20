/*
 * Builds the mode string that G90Impl parses with extractValue, appending one "Key(value)" group
 * per call in call order. For example,
 * builder().withLib("L1").withFile("QSRC").withMember("M1").build() gives
 * "Lib(L1)Fil(QSRC)Mem(M1)".
 */
package com.telbetix.kokos.copy.g90;

public class G90ModeSourceBuilder {

    /**
     * Every with call extends this string and returns the same builder.
     */
    private String mode = "";

    private G90ModeSourceBuilder() {
    }

    public static G90ModeSourceBuilder builder() {

        return new G90ModeSourceBuilder();
    }

    /**
     * extractValue reads the first group for a key, so calling a with method twice keeps the first
     * value, and a value containing ")" is cut at that character.
     */
    public G90ModeSourceBuilder withLib(String lib) {

        this.mode = this.mode.concat("Lib(" + lib + ")");
        return this;
    }

    public G90ModeSourceBuilder withFile(String file) {

        this.mode = this.mode.concat("Fil(" + file + ")");
        return this;
    }

    public G90ModeSourceBuilder withMember(String member) {

        this.mode = this.mode.concat("Mem(" + member + ")");
        return this;
    }

    /**
     * Any non-blank group from withSection through withNewTag makes G90Impl's assertion fail when
     * assertions are enabled.
     */
    public G90ModeSourceBuilder withSection(String section) {

        this.mode = this.mode.concat("Sec(" + section + ")");
        return this;
    }

    public G90ModeSourceBuilder withAttribute(String attribute) {

        this.mode = this.mode.concat("SAt(" + attribute + ")");
        return this;
    }

    public G90ModeSourceBuilder withEndAttribute(String endAttribute) {

        this.mode = this.mode.concat("SeE(" + endAttribute + ")");
        return this;
    }

    public G90ModeSourceBuilder withUppercaseConversion(String uppercaseConversion) {

        this.mode = this.mode.concat("SAM(" + uppercaseConversion + ")");
        return this;
    }

    public G90ModeSourceBuilder withMemberType(String memberType) {

        this.mode = this.mode.concat("TMe(" + memberType + ")");
        return this;
    }

    public G90ModeSourceBuilder withMemberDescription(String memberDescription) {

        this.mode = this.mode.concat("DMe(" + memberDescription + ")");
        return this;
    }

    public G90ModeSourceBuilder withOriginalTag(String originalTag) {

        this.mode = this.mode.concat("BefTag(" + originalTag + ")");
        return this;
    }

    public G90ModeSourceBuilder withOriginalParagraph(String originalParagraph) {

        this.mode = this.mode.concat("BefImg(" + originalParagraph + ")");
        return this;
    }

    public G90ModeSourceBuilder withNewTag(String newTag) {

        this.mode = this.mode.concat("AftTag(" + newTag + ")");
        return this;
    }

    public G90ModeSourceBuilder withNewParagraph(String newParagraph) {

        this.mode = this.mode.concat("AftImg(" + newParagraph + ")");
        return this;
    }

    /**
     * Returns the accumulated string; the builder keeps it, so further with calls extend it.
     */
    public String build() {

        return this.mode;
    }
}
