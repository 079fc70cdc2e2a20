// B£INZ0: fills £INZDS with the user and the date and time.
dcl-ds £INZDS;
  £INZUA char(10);
  £UTIME zoned(6:0);
  UYEAR£ zoned(2:0);
  UYEAS£ zoned(4:0);
  UMONT£ zoned(2:0);
  UDAY£ zoned(2:0);
  £UDAMG zoned(6:0);
  £UDSMG zoned(8:0);
  £UDGMA zoned(6:0);
  £UDEUA zoned(6:0);
  £UDGMS zoned(6:0);
  £UDEUS zoned(8:0);
end-ds;
*entry plist;
parm £INZDS;
