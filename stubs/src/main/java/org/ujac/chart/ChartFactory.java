package org.ujac.chart;

public class ChartFactory {
}
