package org.ujac.chart;

public class ChartItemPosition {
}
