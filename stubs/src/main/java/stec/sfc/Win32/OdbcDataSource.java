package stec.sfc.Win32;

public class OdbcDataSource {
}
