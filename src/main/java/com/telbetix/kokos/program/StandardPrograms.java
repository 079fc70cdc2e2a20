package com.telbetix.kokos.program;

/**
 * The standard RPG programs that the Java programs of this package replace, by role: each name finds
 * its Java class through the registry's RPG program aliases and its parameter list in JASRC.
 */
public enum StandardPrograms {
    TADAO("B£AR10"),
    WiredTable("B£AR14"),
    StakerWorkProgram("B£CRI0"),
    CallFirstLevel("B£CRI1"),
    DatetimeManagement("B£DAT8"),
    FunctionLDA("B£G00A"),
    ActualDatetime("B£G54G"),
    ReadBase("B£G90G"),
    VariableManagementBase("B£G91G"),
    ScanSystemObject("B£GCKO2");

    private final String programName;

    StandardPrograms(String programName) {
        this.programName = programName;
    }

    /**
     * Returns the RPG name, not the constant's own name: ReadBase gives "B£G90G".
     */
    public String programName() {
        return programName;
    }
}
