// B£G00A (G00): the local data area; £G00DA holds its name (TE) and content (RE).
dcl-s £G00FU char(10);
dcl-s £G00ME char(10);
dcl-ds £G00DA;
  £G00TE char(10);
  £G00RE char(256);
end-ds;
*entry plist;
parm £G00FU;
parm £G00ME;
parm £G00DA;
