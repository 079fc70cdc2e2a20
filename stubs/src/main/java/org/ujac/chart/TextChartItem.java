package org.ujac.chart;

public class TextChartItem {
}
