package org.ujac.chart;

public class DefaultChartModel {
}
