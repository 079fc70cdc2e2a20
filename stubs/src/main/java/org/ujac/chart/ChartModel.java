package org.ujac.chart;

public interface ChartModel {
}
