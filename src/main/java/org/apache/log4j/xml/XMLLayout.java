package org.apache.log4j.xml;

import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

/**
 * XMLLayout formats events as XML.  Therefore it must
 * be used inside an appropriate parent element.
 *
 * XMLLayout can optionally output the location information and the
 * properties stored in the LoggingEvent, each property as its own
 * "data" element.
 */

public class XMLLayout extends Layout {

  private boolean locationInfo = false; // no location info by default
  private boolean properties = false; // properties disabled

  /**
   * The <b>LocationInfo</b> option takes a boolean value. By
   * default, it is set to false which means there will be no location
   * information output by this layout. If the the option is set to
   * true, then the file name and line number of the statement at the
   * origin of the log statement will be output.
   */
  /** No options to activate. */
  public void activateOptions() {
  }

  public void setLocationInfo(boolean flag) {
    locationInfo = flag;
  }

  public boolean getLocationInfo() {
    return locationInfo;
  }

  /**
   * If set to true, then the LoggingEvent properties are output.
   * If false, no properties are output.  The default value is false.
   * @param value new value of the properties option
   */
  public void setProperties(final boolean value) {
    properties = value;
  }

  /**
   * Gets the current value of the properties.
   * @return boolean value
   */
  public boolean getProperties() {
    return properties;
  }


public String format(final LoggingEvent event) {
    // The rendered form is preferred. If both are null, the message element is written empty.
    Object msg = event.getRenderedMessage();
    if (msg == null) {
      msg = event.getMessage();
    }
    // 256 is only an initial capacity. The builder grows for longer events.
    StringBuilder sbuf = new StringBuilder(256);
    sbuf.append("<log4j:event logger=\"");
    sbuf.append(escape(event.getLoggerName()));
    sbuf.append("\" timestamp=\"");
    // The timestamp is a number, so it needs no escaping.
    sbuf.append(event.getTimeStamp());
    sbuf.append("\" level=\"");
    // A null level is written as the text "null", not as an empty attribute.
    sbuf.append(escape(String.valueOf(event.getLevel())));
    sbuf.append("\" thread=\"");
    sbuf.append(escape(event.getThreadName()));
    sbuf.append("\">").append(LINE_SEP);
    sbuf.append("<log4j:message>");
    sbuf.append(escape(msg == null ? null : String.valueOf(msg)));
    sbuf.append("</log4j:message>").append(LINE_SEP);

    if (locationInfo) {
        // This local shadows the locationInfo flag field inside this block.
        LocationInfo locationInfo = event.getLocationInformation();
        if (locationInfo != null) {
            sbuf.append("<log4j:locationInfo class=\"");
            sbuf.append(escape(locationInfo.getClassName()));
            sbuf.append("\" method=\"");
            sbuf.append(escape(locationInfo.getMethodName()));
            sbuf.append("\" file=\"");
            sbuf.append(escape(locationInfo.getFileName()));
            sbuf.append("\" line=\"");
            sbuf.append(escape(locationInfo.getLineNumber()));
            sbuf.append("\"/>").append(LINE_SEP);
        }
    }

    if (properties) {
        Map<?,?> props = event.getProperties();
        if (props != null) {
            // Each property becomes one data element, in the map's iteration order.
            for(Map.Entry<?, ?> entry : props.entrySet()) {
                sbuf.append("<log4j:data name=\"");
                sbuf.append(escape(String.valueOf(entry.getKey())));
                sbuf.append("\" value=\"");
                sbuf.append(escape(String.valueOf(entry.getValue())));
                sbuf.append("\"/>").append(LINE_SEP);
            }
        }
    }

    // Throwable lines are joined with LINE_SEP and not prefixed by it, so n lines give n-1
    // separators. A null representation still yields an empty throwable element.
    if (event.getThrowableInformation() != null) {
      sbuf.append("<log4j:throwable>");
      String[] s = event.getThrowableStrRep();
      if (s != null) {
        for(int i=0; i<s.length; i++) {
          if (i > 0) {
            sbuf.append(LINE_SEP);
          }
          sbuf.append(escape(s[i]));
        }
      }
      sbuf.append("</log4j:throwable>").append(LINE_SEP);
    }
    sbuf.append("</log4j:event>").append(LINE_SEP);
    return sbuf.toString();
  }

  /**
   * The XMLLayout prints and does not ignore exceptions.  Therefore it
   * returns <code>false</code>.
   */
    public boolean ignoresThrowable() {
      return false;
    }

  /**
   * Returns appropriate XML headers.
   * @return a string containing the XML header.
   */
  public String getHeader() {
    // The header opens eventSet, which only getFooter closes. format output is a fragment meant to
    // sit inside it.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + LINE_SEP +
           "<log4j:eventSet xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
           + LINE_SEP;
  }

  /**
   * Returns the appropriate XML footer.
   * @return a string containing the footer, elements that were not
   * closed.
   */
  public String getFooter() {
    return "</log4j:eventSet>" + LINE_SEP;
  }


  /**
   * Null becomes an empty string, so a missing name, file or value gives an attribute like
   * file="". Only the five XML special characters are replaced, and everything else passes through
   * unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escape(final String value) {
    if (value == null) {
      return "";
    }
    // The extra 16 characters leave room for a few entity expansions before the builder has to
    // grow.
    StringBuilder buf = new StringBuilder(value.length() + 16);
    for(int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
       case '<':
         buf.append("&lt;");
         break;
       case '>':
         buf.append("&gt;");
         break;
       case '&':
         buf.append("&amp;");
         break;
       case '"':
         buf.append("&quot;");
         break;
       case '\'':
         buf.append("&apos;");
         break;
       default:
         buf.append(ch);
       }
    }
    return buf.toString();
  }
}
