// B£GCKO2 (CKO): scans the objects (*PGM: members .rpgle/.sqlrpgle, *FILE: source files) of a library or all (*LIBL).
dcl-s £CKOFU char(3);
dcl-s £CKOME char(3);
dcl-s £CKOL char(10);
dcl-s £CKOT char(10);
dcl-s £CKON char(10);
dcl-s £CKOR zoned(1:0);
*entry plist;
parm £CKOFU;
parm £CKOME;
parm £CKOL;
parm £CKOT;
parm £CKON;
parm £CKOR;
