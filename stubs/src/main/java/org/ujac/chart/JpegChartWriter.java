package org.ujac.chart;

public class JpegChartWriter {
}
