package org.ujac.chart;

public class ChartAttributes {
}
