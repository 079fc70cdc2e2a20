package com.telbetix.kokos.utils.xml.setup;

/**
 * Constant names must match XML element local names exactly, because XMLToSetup compares tag names
 * against name() and calls valueOf on them; renaming a constant stops that tag from being
 * recognised as a component.
 */
public enum SetupKey {

    FLT, //Filter
    EXD, //Window
    TRE, //Tree
    ACC, //Accordion
    EXB, //Form
    PGB, //Panel
    BTN, //Button file
    LAB, //Label
    EXA, //Text field
    IMG, //Image
    IML, //Image Label
    MAP, //Map
    GEO, //Geo field
    DYN, //dynamic tree
    INP, //Input
    HTM, //Html
    UNK, //Info program
    WUP, //Web upload
    FBK, //Feedback
    ACT, //Activity
    INT, //Interactive
    CAL, //Calendar
    SPL, //Split panel
    BOX, //Box
    GAU, //Gauge
    SEM, //Sempronio
    G53, //D3 library
    IMD, //Image Map
    OPN, //Open
    EXC, //Execute command
    REP, //Report
    EXU, //Execute user program
    PAY, //Payment
    EMU, //Emulator
    SPC, //Scripting per connecting
    FRM, //Form
    FLU, //Flow
    CFG, //Configurator
    EDT, //Editor
    TML, //TabLabel
    FLD, //Field Template
    OUT, //Output
    GNT, //GantVis
    SVF, //Telbetix Visualizer
    MIN, //Minwin default config
    SHE, //Shell
    TCL, //Tool Changer Location
    IFL, //Image File
    OGN, //NotePad
    HTR, //Html Tree
    PDF, //Pdf Viewer
    CDE, //AlphaNumeric Coded field
    TMP, //Template configuration
    CAM, //ChartAreaMap
    JSO, //Tree by JSON
    XED, //XML editor
    ATM, //Atmosphere
    KNO, //Knowledge
    LIN, //Link
    PAT, //Patient
    MSS, //Messages
    EML, //EMail
    RDS, //Rds
    CND, //Conditional
    DSH, //DashBoard
    FIS, //FoldInputSearch
    TED, //TEditI
    ALL, //AllegraComponent
    PLN, //Planner
    DFT, //ChartTemplate
    /**
     * Adding a constant here makes a tag of that name start component capture in XMLToSetup with
     * no other change.
     */
    FOR // Form
}
