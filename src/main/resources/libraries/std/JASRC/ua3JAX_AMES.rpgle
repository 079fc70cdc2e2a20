// £JAX_AMES: prints a message (gravity, text, mode).
dcl-ds £JAXDSMSG;
  £JAXMGRA char(10);
  £JAXMTXT varchar(256);
  £JAXMMOD char(10);
end-ds;
*entry plist;
parm £JAXDSMSG;
