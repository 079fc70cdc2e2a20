// B£CRI0 (CRI): function and method; mocked.
dcl-s £CRIFU char(10);
dcl-s £CRIME char(10);
*entry plist;
parm £CRIFU;
parm £CRIME;
