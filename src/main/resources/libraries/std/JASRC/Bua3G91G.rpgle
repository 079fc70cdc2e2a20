// B£G91G (G91): variable management; the parameters come back as they are.
dcl-s £G91FU char(10);
dcl-s £G91ME char(10);
dcl-s £G91NV char(10);
dcl-s £G91VV char(256);
*entry plist;
parm £G91FU;
parm £G91ME;
parm £G91NV;
parm £G91VV;
