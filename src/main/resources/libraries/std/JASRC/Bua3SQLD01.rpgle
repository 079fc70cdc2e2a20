// B£SQLD01: SQL cursor operations (function, method, table, statement or record, error).
dcl-s £SQLD_FUNFU char(10);
dcl-s £SQLD_FUNME char(10);
dcl-s £SQLDTable char(10);
dcl-s £SQLDString varchar(30000);
dcl-ds £SQLD_ERROR;
  £SQLD35 ind;
  £SQLDCOD zoned(5:0);
end-ds;
*entry plist;
parm £SQLD_FUNFU;
parm £SQLD_FUNME;
parm £SQLDTable;
parm £SQLDString;
parm £SQLD_ERROR;
