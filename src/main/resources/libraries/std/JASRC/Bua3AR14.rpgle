// B£AR14 (JOHNDOE): the wired tables; each row of AR14TB is sector (5), element (15), description (30), standard field (100).
dcl-s XFUNFU char(3);
dcl-s §RITRS char(1);
dcl-s §RITST char(5);
dcl-s §RITEL char(15);
dcl-s XRETCD char(1);
dcl-s §RITDS char(30);
dcl-s TTLIBE char(100);
dcl-s §RIT35 ind;
dcl-s §RIT36 ind;
dcl-s AR14TB char(150) dim(20) ctdata;
*entry plist;
parm XFUNFU;
parm §RITRS;
parm §RITST;
parm §RITEL;
parm XRETCD;
parm §RITDS;
parm TTLIBE;
parm §RIT35;
parm §RIT36;
**ctdata AR14TB
*CNOJ*PGM           Programma                     
*CNOJ*FILE          File                          
*CNOJ*DTAARA        Area dati                     
*CNTTOG             Oggetto applicativo           
*CNTTTA             Tabella                       
B£A  B£             Base                          B£AMO
B£AMOB£BASE         Modulo base                   B£
