// B£G54G (G54): current date and time, timestamps.
dcl-s £G54FU char(3);
dcl-s £G54ME char(3);
dcl-s £G54DT char(8);
dcl-s £G54HR char(6);
dcl-s £G54DA char(8);
dcl-s £G54HA char(6);
dcl-s £G54TS char(14);
dcl-s £G54I3 char(15);
*entry plist;
parm £G54FU;
parm £G54ME;
parm £G54DT;
parm £G54HR;
parm £G54DA;
parm £G54HA;
parm £G54TS;
parm £G54I3;
