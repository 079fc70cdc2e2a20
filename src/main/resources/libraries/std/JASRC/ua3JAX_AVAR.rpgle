// £JAX_AVAR: prints a variable (name, type, value).
dcl-ds £JaxDSVar;
  £JaxVarNam char(30);
  £JaxVarTip char(10);
  £JaxVarVal varchar(256);
end-ds;
*entry plist;
parm £JaxDSVar;
